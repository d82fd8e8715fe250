/*
 * Robolectric tests that drive Camera2RecordActivity the way a caller would. Each test launches
 * the screen through start(), feeds it touches, permission answers and lifecycle steps, and then
 * checks the files, toasts, intents and callback calls that result. The camerarecorder classes on
 * this classpath capture nothing, so a picture is a blank JPEG and a clip is an empty file. The
 * player tests follow a recorded clip into PlayerVideoActivity.
 */
package com.dorrobex.wechatcamera.camera2;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.daasuu.camerarecorder.LensFacing;
import com.dorrobex.wechatcamera.IControlCameraCallback;
import com.dorrobex.wechatcamera.PlayerVideoActivity;
import com.dorrobex.wechatcamera.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Camera2RecordActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> paths = new ArrayList<>();
    /**
     * Counts closeCaptureView calls, while paths collects every handed-back path in order.
     */
    private int closed;
    private final IControlCameraCallback callback = new IControlCameraCallback() {
        @Override
        public void compeleteCapturePath(String path) {
            paths.add(path);
        }

        @Override
        public void closeCaptureView() {
            closed++;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Camera2Config is static and survives from test to test, so each field the tests change
        // is reset here, with the save folders moved into the per-test temporary folder.
        Camera2Config.IS_CAMERA_FONT = false;
        Camera2Config.RECORD_MAX_TIME = 10000;
        Camera2Config.PATH_SAVE_PIC = folder.getRoot() + "/pic/";
        Camera2Config.PATH_SAVE_VIDEO = folder.getRoot() + "/video/";
        // Only CAMERA is granted up front; RECORD_AUDIO stays denied until a test grants it.
        shadowOf(app).grantPermissions(CAMERA);
    }

    /** Starts the screen as a calling app does, through start(). */
    private ActivityController<Camera2RecordActivity> launch() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // start() only fires an intent from the caller, so that intent is taken from the caller's
        // shadow and used to build the real screen.
        Camera2RecordActivity.start(caller, callback);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(Camera2RecordActivity.class, intent).setup();
    }

    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    private static void hold(View button, long millis) {
        touch(button, MotionEvent.ACTION_DOWN);
        // Idles past the long-press timeout plus millis, so the long-press runnable runs followed
        // by that many ms of progress ticks; with millis 0, recording starts and the first tick
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + millis));
    }

    private static void answer(Activity activity, int requestCode, String permission, int result) {
        // Calls the result callback directly, as if the system dialog had answered; the shadow's
        // grant state must be changed separately for a grant to hold.
        activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{result});
    }

    private static void assertControlsShown(Activity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_back).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.record_camera_switcher).getVisibility());
    }

    @Test
    public void opensFullScreenPreviewOnceCameraIsGrantedAndAfterStop() {
        // With the camera denied at launch, the screen must ask with request code 1 and must not
        // ask again on resume after a denial.
        shadowOf(app).denyPermissions(CAMERA);
        ActivityController<Camera2RecordActivity> controller = launch();
        Camera2RecordActivity activity = controller.get();
        FrameLayout preview = activity.findViewById(R.id.frameLayout);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        answer(activity, 1, CAMERA, PERMISSION_DENIED);
        controller.pause().resume();
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).grantPermissions(CAMERA);
        answer(activity, 1, CAMERA, PERMISSION_GRANTED);
        // The grant alone opens the preview as one GLSurfaceView child on the back lens, since
        // IS_CAMERA_FONT is false.
        View glView = preview.getChildAt(0);
        assertTrue(glView instanceof GLSurfaceView);
        assertEquals(LensFacing.BACK, activity.lensFacing);
        controller.pause().resume();
        // Resume must reuse the open preview rather than add another.
        assertSame(glView, preview.getChildAt(0));

        controller.pause().stop();
        // Lets the work posted by release() run before the preview is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, preview.getChildCount());
        controller.restart().resume();
        assertEquals(1, preview.getChildCount());
    }

    @Test
    public void tapWritesPictureAndHandsItBackButAFailedWriteToasts() throws Exception {
        Camera2RecordActivity activity = launch().get();
        View button = activity.findViewById(R.id.record_controller);
        // Using a regular file as a folder makes the picture write fail; the screen must toast,
        // stay open and not call back.
        Camera2Config.PATH_SAVE_PIC = folder.newFile("plain").getPath() + "/pic/";
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        assertEquals(Camera2Config.videoTakePictureFail, ShadowToast.getTextOfLatestToast());
        assertTrue(paths.isEmpty());
        assertFalse(activity.isFinishing());

        Camera2Config.PATH_SAVE_PIC = folder.getRoot() + "/pic/";
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        File picture = new File(paths.get(0));
        assertEquals(new File(Camera2Config.PATH_SAVE_PIC), picture.getParentFile());
        assertTrue(picture.getName().matches("PIC_\\d{8}_\\d{6}\\.jpg"));
        // Non-empty because the blank frame is still JPEG-compressed.
        assertTrue(picture.length() > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void holdAsksForAudioThenDropsAShortOrFailedClip() throws Exception {
        Camera2RecordActivity activity = launch().get();
        View button = activity.findViewById(R.id.record_controller);
        // A hold with no RECORD_AUDIO asks for it with request code 2 instead of recording.
        hold(button, 0);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        answer(activity, 2, RECORD_AUDIO, PERMISSION_DENIED);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).grantPermissions(RECORD_AUDIO);
        answer(activity, 2, RECORD_AUDIO, PERMISSION_GRANTED);
        File videos = new File(Camera2Config.PATH_SAVE_VIDEO);
        // Granting starts recording at once, creating one clip file and hiding the back and
        // switcher controls.
        assertEquals(1, videos.list().length);
        assertEquals(View.GONE, activity.findViewById(R.id.title_back).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.record_camera_switcher).getVisibility());

        // Released right after the start, under RECORD_MIN_TIME: the clip is deleted, a toast
        // appears and the controls return.
        touch(button, MotionEvent.ACTION_UP);
        assertEquals(0, videos.list().length);
        assertEquals(Camera2Config.videoTimeShort, ShadowToast.getTextOfLatestToast());
        assertControlsShown(activity);
        // A late grant result must not start recording once the button is no longer held.
        answer(activity, 2, RECORD_AUDIO, PERMISSION_GRANTED);
        assertEquals(0, videos.list().length);

        // With an unwritable video folder, recording fails with its toast during the hold, and the
        // later release must not finish the screen.
        Camera2Config.PATH_SAVE_VIDEO = folder.newFile("plain").getPath() + "/video/";
        hold(button, 0);
        assertEquals(Camera2Config.videoRecodeFail, ShadowToast.getTextOfLatestToast());
        assertControlsShown(activity);
        touch(button, MotionEvent.ACTION_UP);
        assertFalse(activity.isFinishing());
    }

    /** Holds the button past RECORD_MIN_TIME in a new capture screen; returns the intent it starts. */
    private Intent recordLongClip() {
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        Camera2RecordActivity activity = launch().get();
        View button = activity.findViewById(R.id.record_controller);
        // For example, with RECORD_MIN_TIME at 1000, this gives 1100 ms of progress, which keeps
        // the clip above the minimum.
        hold(button, Camera2Config.RECORD_MIN_TIME + 100);
        touch(button, MotionEvent.ACTION_UP);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void clipLongerThanMinimumGoesToThePlayerOnReleaseOrAtMax() {
        Intent player = recordLongClip();
        // The loading dialog is left showing for the player to close.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(PlayerVideoActivity.class.getName(), player.getComponent().getClassName());
        File clip = new File(player.getStringExtra("videoPath"));
        assertEquals(new File(Camera2Config.PATH_SAVE_VIDEO), clip.getParentFile());
        assertTrue(clip.getName().matches("VIDEO_\\d{8}_\\d{6}\\.mp4"));
        assertTrue(clip.exists());

        // With max 2000 and a 3000 ms hold, progress reaches max and the screen moves to the
        // player without any release.
        Camera2Config.RECORD_MAX_TIME = 2000;
        Camera2RecordActivity activity = launch().get();
        hold(activity.findViewById(R.id.record_controller), 3000);
        assertEquals(player.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playerLoopsTheClipThenConfirmHandsItBackOrRetakeDeletesIt() {
        Intent intent = recordLongClip();
        String clip = intent.getStringExtra("videoPath");
        PlayerVideoActivity player = Robolectric.buildActivity(PlayerVideoActivity.class, intent).setup().get();
        VideoView videoView = player.findViewById(R.id.video_view);
        assertEquals(clip, shadowOf(videoView).getVideoPath());
        MediaPlayer mediaPlayer = new MediaPlayer();
        // Calls the prepared listener by hand with a real MediaPlayer to check that it turns on
        // looping and closes the dialog.
        shadowOf(videoView).getOnPreparedListener().onPrepared(mediaPlayer);
        assertTrue(mediaPlayer.isLooping());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        player.findViewById(R.id.btn_confirm).performClick();
        assertEquals(List.of(clip), paths);
        assertTrue(player.isFinishing());

        intent = recordLongClip();
        player = Robolectric.buildActivity(PlayerVideoActivity.class, intent).setup().get();
        player.findViewById(R.id.btn_retake).performClick();
        assertFalse(new File(intent.getStringExtra("videoPath")).exists());
        assertTrue(player.isFinishing());
        Intent capture = shadowOf(player).getNextStartedActivity();
        // Going back from the reopened capture screen must still reach the same callback.
        Robolectric.buildActivity(Camera2RecordActivity.class, capture).setup().get().findViewById(R.id.title_back).performClick();
        assertEquals(1, closed);
    }

    @Test
    public void switcherReopensPreviewOnTheOtherLens() {
        Camera2Config.IS_CAMERA_FONT = true;
        Camera2RecordActivity activity = launch().get();
        FrameLayout preview = activity.findViewById(R.id.frameLayout);
        View first = preview.getChildAt(0);
        assertEquals(LensFacing.FRONT, activity.lensFacing);

        // Switching removes the preview at once and rebuilds it on the other lens after the looper
        // idles.
        activity.findViewById(R.id.record_camera_switcher).performClick();
        assertEquals(0, preview.getChildCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LensFacing.BACK, activity.lensFacing);
        assertEquals(1, preview.getChildCount());
        assertNotSame(first, preview.getChildAt(0));
    }

    @Test
    public void titleBackClosesButTheBackKeyDoesNot() {
        Camera2RecordActivity activity = launch().get();
        // The back key is ignored; only the title back view closes the screen and reports a close
        // once.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.title_back).performClick();
        assertEquals(1, closed);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void touchingThePreviewRefocuses() {
        Camera2RecordActivity activity = launch().get();
        FrameLayout preview = activity.findViewById(R.id.frameLayout);
        touch(preview.getChildAt(0), MotionEvent.ACTION_DOWN);
        // The recorder logs one line under this tag per changeAutoFocus, so one line means one
        // refocus for one touch-down.
        assertEquals(1, ShadowLog.getLogsForTag("CameraRecorder").size());
    }
}
