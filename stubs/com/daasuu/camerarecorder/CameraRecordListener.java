// Stand-in for the camera recorder library.
package com.daasuu.camerarecorder;

public interface CameraRecordListener {

    void onGetFlashSupport(boolean flashSupport);

    void onRecordStart();

    void onRecordComplete();

    void onError(Exception exception);

    void onCameraThreadFinish();
}
