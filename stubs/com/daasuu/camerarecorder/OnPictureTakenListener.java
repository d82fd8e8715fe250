// Stand-in for the camera recorder library (camera, OpenGL, video encoder): it does no capture.
package com.daasuu.camerarecorder;

public interface OnPictureTakenListener {

    void onPicture(byte[] data);
}
