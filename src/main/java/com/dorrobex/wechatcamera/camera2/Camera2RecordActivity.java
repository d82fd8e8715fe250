/*
 * Full-screen camera screen that shows a live preview in a GLSurfaceView and, through a
 * CameraRecorder built around that view, saves a still picture on a tap or records an mp4 while
 * the record button is held. A static callback set by start() receives the result: a picture path
 * goes straight to it, while a long enough video is passed to PlayerVideoActivity together with
 * the callback. openCamera() creates the recorder and releaseCamera() tears it down. Switching
 * lenses releases first and reopens only once the recorder reports that its camera thread has
 * finished. Camera and audio permissions are requested when first needed, with request codes 1 and
 * 2.
 */
package com.dorrobex.wechatcamera.camera2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorrobex.wechatcamera.CustomProgressDialog;
import com.dorrobex.wechatcamera.IControlCameraCallback;
import com.dorrobex.wechatcamera.PlayerVideoActivity;
import com.dorrobex.wechatcamera.R;
import com.dorrobex.wechatcamera.WXRecordButton;
import com.daasuu.camerarecorder.CameraRecordListener;
import com.daasuu.camerarecorder.CameraRecorder;
import com.daasuu.camerarecorder.CameraRecorderBuilder;
import com.daasuu.camerarecorder.LensFacing;
import com.daasuu.camerarecorder.OnPictureTakenListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 视频录制
 */

public class Camera2RecordActivity extends Activity {

    /**
     * onCreate() resets this from the config and switchCamera() flips it. Each recorder build
     * reads the value at that moment.
     */
    protected LensFacing lensFacing = LensFacing.BACK;

    /**
     * Set only by switchCamera(), so that onCameraThreadFinish() reopens the camera. It is cleared
     * after every thread finish, so a release from onStop() does not reopen anything.
     */
    private boolean toggleClick = false;
    private boolean cameraDenied = false; // CAMERA refused: onResume() does not ask again

    /**
     * The output video is portrait, 720x1280, while the camera size below is the same pair
     * swapped, 1280x720.
     */
    protected int videoWidth = 720;
    protected int videoHeight = 1280;

    protected int cameraWidth = 1280;
    protected int cameraHeight = 720;

    private GLSurfaceView sampleGLView;    // 预览视图
    private CameraRecorder cameraRecorder; // 视频录制
    private FrameLayout frameLayout;
    private CheckBox mCameraSwitch;
    private ImageView mTitleBack;
    private WXRecordButton wxRecordButton;

    /**
     * Holds the last value WXRecordButton reported through onProgress(). It is compared with
     * RECORD_MIN_TIME when recording ends and reset to 0 after a short or failed recording.
     */
    private int currentTime; // 录制时长
    private String videoSavePath;
    /**
     * Static, so start() can hand the callback over without putting it in the Intent. A later
     * start() replaces it for every instance.
     */
    private static IControlCameraCallback controlCameraCallback;

    public static void start(Context context, IControlCameraCallback callback) {
        controlCameraCallback = callback;
        Intent intent = new Intent(context, Camera2RecordActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//这里是去掉标题栏，使用了 NoTitleBar 的属性就可以不加这一行
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);//可拉长状态栏布局，需设置通知栏的配色
        setContentView(R.layout.activity_media_recorder);
        lensFacing = LensFacing.BACK;
        if (Camera2Config.IS_CAMERA_FONT) {
            lensFacing = LensFacing.FRONT;
        }
        // The views must be found here, before onResume() calls openCamera(), which adds the
        // preview to frameLayout.
        initViews();
    }

    private void initViews() {
        frameLayout = findViewById(R.id.frameLayout);
        mCameraSwitch = findViewById(R.id.record_camera_switcher);
        wxRecordButton = findViewById(R.id.record_controller);
        mTitleBack = findViewById(R.id.title_back);
        mCameraSwitch.setOnClickListener(clickListener);
        wxRecordButton.setMax(Camera2Config.RECORD_MAX_TIME);
        mTitleBack.setOnClickListener(clickListener);
        wxRecordButton.setGestureListener(gestureListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with releaseCamera() in onStop(), so the camera is rebuilt when the activity comes
        // back after a stop. After a pause alone the open recorder is kept.
        if (cameraRecorder == null) {
            openCamera();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseCamera();
    }

    /**
     * With CAMERA granted, this replaces whatever frameLayout holds with a fresh GLSurfaceView and
     * builds a new recorder on it. Otherwise it asks once with code 1, and the result handler
     * calls this method again on a grant.
     */
    private void openCamera() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            frameLayout.removeAllViews();
            sampleGLView = new GLSurfaceView(getApplicationContext());
            sampleGLView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (cameraRecorder != null) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                cameraRecorder.changeAutoFocus();
                                break;
                        }
                    }
                    // Returning false leaves the touch unconsumed. Only ACTION_DOWN triggers a
                    // focus pass.
                    return false;
                }
            });
            frameLayout.addView(sampleGLView);
            cameraRecorder = new CameraRecorderBuilder(this, sampleGLView).cameraRecordListener(new CameraRecordListener() {
                @Override
                public void onGetFlashSupport(boolean flashSupport) {
                }

                @Override
                public void onRecordStart() {
                }

                @Override
                public void onRecordComplete() {
                    // Views are changed only inside runOnUiThread, which runs the block on the UI
                    // thread.
                    Camera2RecordActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTitleBack.setVisibility(View.VISIBLE);
                            mCameraSwitch.setVisibility(View.VISIBLE);
                            // A recording whose progress did not exceed the minimum is discarded.
                            // For example, if RECORD_MIN_TIME were 3 and the last progress was 3,
                            // the file is deleted and the player never opens.
                            if (currentTime <= Camera2Config.RECORD_MIN_TIME) {
                                File file = new File(videoSavePath);
                                if (file.exists()) {
                                    file.delete();
                                }
                                currentTime = 0;
                                Toast.makeText(Camera2RecordActivity.this, Camera2Config.videoTimeShort, Toast.LENGTH_SHORT).show();
                            } else {
                                // Clearing the listener stops further presses on the button from
                                // starting another recording while the player screen opens.
                                wxRecordButton.setGestureListener(null);
                                CustomProgressDialog.show(Camera2RecordActivity.this);
                                PlayerVideoActivity.start(Camera2RecordActivity.this, controlCameraCallback, videoSavePath);
                                Camera2RecordActivity.this.finish();
                            }
                        }
                    });
                }

                @Override
                public void onError(Exception exception) {
                    Camera2RecordActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTitleBack.setVisibility(View.VISIBLE);
                            mCameraSwitch.setVisibility(View.VISIBLE);
                            File file = new File(videoSavePath);
                            if (file.exists()) {
                                file.delete();
                            }
                            videoSavePath = null;
                            currentTime = 0;
                            Toast.makeText(Camera2RecordActivity.this, Camera2Config.videoRecodeFail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onCameraThreadFinish() {
                    // After switchCamera() releases the recorder, its thread ends here and
                    // openCamera() builds a new one with the flipped lensFacing.
                    if (toggleClick) {
                        Camera2RecordActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openCamera();

                            }
                        });
                    }
                    toggleClick = false;
                }
            }).pictureTakenListener(new OnPictureTakenListener() {
                @Override
                public void onPicture(final byte[] data) {
                    Camera2RecordActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The file name carries a timestamp to the second in yyyyMMdd_HHmmss
                            // form. The directory is created first because FileOutputStream does
                            // not create missing parents.
                            createSavePath(Camera2Config.PATH_SAVE_PIC);
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                            String picSavePath = Camera2Config.PATH_SAVE_PIC + "PIC_" + timeStamp + ".jpg";
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(picSavePath);
                                fos.write(data, 0, data.length);
                                // The callback receives the path only after all bytes are written.
                                // On an IOException the screen stays open and shows a toast
                                // instead.
                                controlCameraCallback.compeleteCapturePath(picSavePath);
                                Camera2RecordActivity.this.finish();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(Camera2RecordActivity.this, Camera2Config.videoTakePictureFail, Toast.LENGTH_SHORT).show();
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });

                }
            }).videoSize(videoWidth, videoHeight).cameraSize(cameraWidth, cameraHeight).lensFacing(lensFacing).build();

        } else if (!cameraDenied) {
            // Code 1 is matched in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.record_camera_switcher) {
                switchCamera();
            } else if (id == R.id.title_back) {
                // Leaving through this button tells the callback the capture view closed, since
                // the system back key is ignored.
                controlCameraCallback.closeCaptureView();
                Camera2RecordActivity.this.finish();
            }
        }
    };

    /**
     * This only releases the recorder and flips the lens. The reopen happens later in
     * onCameraThreadFinish(). The switcher is hidden while recording, so a switch cannot happen
     * from the UI during a recording.
     */
    public void switchCamera() {
        releaseCamera();
        if (lensFacing == LensFacing.BACK) {
            lensFacing = LensFacing.FRONT;
        } else {
            lensFacing = LensFacing.BACK;
        }
        toggleClick = true;
    }

    WXRecordButton.GestureListener gestureListener = new WXRecordButton.GestureListener() {

        @Override
        public void onClick() {
            // A tap takes a picture only when capture is enabled; otherwise it does nothing.
            if (Camera2Config.ENABLE_CAPTURE) {
                takePicture();
            }
        }

        @Override
        public void onLongPressStart() {
            if (Camera2Config.ENABLE_RECORD) {
                recordStart();
            }
        }

        @Override
        public void onLongPressEnd() {
            // Stop is skipped while no save path is set, as on a first long press that only asked
            // for audio permission.
            if (Camera2Config.ENABLE_RECORD && !TextUtils.isEmpty(videoSavePath)) {
                recordStop();
            }
        }

        @Override
        public void onLongPressForceOver() {
            // Same guard as a normal release of the long press.
            if (Camera2Config.ENABLE_RECORD && !TextUtils.isEmpty(videoSavePath)) {
                recordStop();
            }
        }

        @Override
        public void onProgress(int progress) {
            currentTime = progress;
        }
    };

    /**
     * Without audio permission this asks with request code 2. On a grant while the button is still
     * held, the result handler calls recordStart() again.
     */
    private void recordStart() {
        // Without a recorder, for example before the camera permission is granted, a long press
        // does nothing.
        if (cameraRecorder != null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
            } else {
                // Back and switch are hidden for the length of the recording; onRecordComplete()
                // and onError() show them again.
                mTitleBack.setVisibility(View.GONE);
                mCameraSwitch.setVisibility(View.GONE);
                // The directory is created before the path is built and passed to start().
                createSavePath(Camera2Config.PATH_SAVE_VIDEO);
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                videoSavePath = Camera2Config.PATH_SAVE_VIDEO + "VIDEO_" + timeStamp + ".mp4";
                cameraRecorder.start(videoSavePath);
            }
        }
    }

    private void recordStop() {
        if (cameraRecorder != null) {
            cameraRecorder.stop();
        }
    }

    private void takePicture() {
        if (cameraRecorder == null) {
            return;
        }
        // The current display rotation is passed to the recorder along with the request.
        cameraRecorder.takePicture(this.getWindowManager().getDefaultDisplay().getRotation());
    }

    /**
     * Left empty, so the back key does nothing.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 is the camera request from openCamera(). A grant reopens the camera; a denial is
        // remembered in cameraDenied.
        if (requestCode == 1) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Camera2RecordActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openCamera();
                    }
                });
            } else {
                cameraDenied = true;
            }
        } else if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && wxRecordButton.isPressed()) {
            // Recording starts only if the button is still held, so a press released during the
            // permission dialog does not begin recording.
            recordStart();
        }
    }

    /**
     * mkdirs() also creates any missing parent directories. Its result is not checked.
     */
    public void createSavePath(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * The order matters: pause the GL view, stop and release the recorder, and null it so
     * onResume() rebuilds it, then detach the view. The null checks make a second call do nothing.
     */
    private void releaseCamera() {
        if (sampleGLView != null) {
            sampleGLView.onPause();
        }
        if (cameraRecorder != null) {
            cameraRecorder.stop();
            cameraRecorder.release();
            cameraRecorder = null;
        }
        if (sampleGLView != null) {
            frameLayout.removeView(sampleGLView);
            sampleGLView = null;
        }
    }
}
