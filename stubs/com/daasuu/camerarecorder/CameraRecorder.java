// Stand-in for the camera recorder library: it does no capture. A picture is a blank frame
// of the video size, a clip an empty file.
package com.daasuu.camerarecorder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class CameraRecorder {

    private final CameraRecorderBuilder builder;
    private boolean recording;

    CameraRecorder(CameraRecorderBuilder builder) {
        this.builder = builder;
    }

    public void start(String filePath) {
        if (recording) {
            return;
        }
        try {
            new File(filePath).createNewFile();
        } catch (IOException e) {
            builder.cameraRecordListener.onError(e);
            return;
        }
        recording = true;
        builder.cameraRecordListener.onRecordStart();
    }

    public void stop() {
        if (recording) {
            recording = false;
            builder.cameraRecordListener.onRecordComplete();
        }
    }

    /**
     * Ends the recorder. onCameraThreadFinish() is posted, so it runs after the caller has returned.
     */
    public void release() {
        recording = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                builder.cameraRecordListener.onCameraThreadFinish();
            }
        });
    }

    public void changeAutoFocus() {
        Log.d("CameraRecorder", "changeAutoFocus");
    }

    public void takePicture(int rotation) {
        boolean swap = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        Bitmap bitmap = Bitmap.createBitmap(swap ? builder.videoHeight : builder.videoWidth,
                swap ? builder.videoWidth : builder.videoHeight, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        builder.pictureTakenListener.onPicture(out.toByteArray());
    }
}
