// Stand-in for the camera recorder library (camera, OpenGL, video encoder): it does no capture.
package com.daasuu.camerarecorder;

public interface CameraRecordListener {

    void onGetFlashSupport(boolean flashSupport);

    void onRecordStart();

    void onRecordComplete();

    void onError(Exception exception);

    void onCameraThreadFinish();
}
