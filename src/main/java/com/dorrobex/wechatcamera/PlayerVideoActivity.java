/*
 * Full-screen preview of a recorded clip. start() stores the callback in a static field and passes
 * the path as an intent extra. onCreate plays the clip in a VideoView that loops once prepared and
 * then closes the shared CustomProgressDialog. Confirm hands the path to the callback, while
 * retake deletes the file and reopens Camera2RecordActivity with the same callback. Either button
 * finishes the screen.
 */
package com.dorrobex.wechatcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.dorrobex.wechatcamera.camera2.Camera2RecordActivity;

import java.io.File;

/**
 * 视频预览：循环播放，确认后回传路径，重拍则删除并回到拍摄界面
 */

public class PlayerVideoActivity extends Activity {

    private static final String EXTRA_VIDEO_PATH = "videoPath";

    /**
     * Static so that start() can hand the callback over before the activity exists; each call to
     * start() replaces it.
     */
    private static IControlCameraCallback controlCameraCallback;
    private String videoPath;

    public static void start(Context context, IControlCameraCallback callback, String videoPath) {
        controlCameraCallback = callback;
        Intent intent = new Intent(context, PlayerVideoActivity.class);
        intent.putExtra(EXTRA_VIDEO_PATH, videoPath);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_player_video);
        videoPath = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
        VideoView videoView = findViewById(R.id.video_view);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                // Closes the loading dialog once the clip can play; dismiss() does nothing if no
                // dialog is open.
                CustomProgressDialog.dismiss();
            }
        });
        videoView.setVideoPath(videoPath);
        videoView.start();
        findViewById(R.id.btn_confirm).setOnClickListener(clickListener);
        findViewById(R.id.btn_retake).setOnClickListener(clickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_confirm) {
                controlCameraCallback.compeleteCapturePath(videoPath);
            } else {
                new File(videoPath).delete();
                // Retake passes the same callback on, so the reopened capture screen still reports
                // to the original caller.
                Camera2RecordActivity.start(PlayerVideoActivity.this, controlCameraCallback);
            }
            PlayerVideoActivity.this.finish();
        }
    };
}
