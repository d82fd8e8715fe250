// Stand-in for the camera recorder library.
package com.daasuu.camerarecorder;

public interface OnPictureTakenListener {

    void onPicture(byte[] data);
}
