/*
 * A round capture button that turns touches into a tap or a timed hold. ACTION_DOWN schedules
 * longPressRunnable after the system long-press timeout. If that fires, the button enters
 * recording and progressRunnable polls elapsed uptime every TICK ms, reporting progress and
 * redrawing until max is reached. Release before the timeout counts as a click, release while
 * recording ends the hold, and reaching max forces an end and then waits for release.
 */
package com.dorrobex.wechatcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 圆形拍摄按钮：点击拍照，长按录像，外圈显示录制进度（毫秒）
 */

public class WXRecordButton extends View {

    private static final int STATE_IDLE = 0;
    private static final int STATE_PRESSED = 1;   // 按下，未到长按时间
    private static final int STATE_RECORDING = 2;
    private static final int STATE_OVER = 3;      // 已到最长时间，等待松手

    private static final int TICK = 50; // 进度刷新间隔，毫秒

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GestureListener gestureListener;
    /**
     * Longest recording in milliseconds. Progress is clamped to it, and at 0 or below the first
     * tick already reaches max and forces the end.
     */
    private int max;
    private int progress;
    private int state = STATE_IDLE;
    private long recordStartTime;

    public WXRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setGestureListener(GestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            state = STATE_RECORDING;
            recordStartTime = SystemClock.uptimeMillis();
            gestureListener.onLongPressStart();
            // Runs the first tick at once, so progress is reported from about 0 ms rather than
            // after one TICK.
            progressRunnable.run();
        }
    };

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // 已松手，或录完后已移除监听
            if (state != STATE_RECORDING || gestureListener == null) {
                return;
            }
            progress = (int) Math.min(SystemClock.uptimeMillis() - recordStartTime, max);
            gestureListener.onProgress(progress);
            invalidate();
            if (progress >= max) {
                state = STATE_OVER;
                gestureListener.onLongPressForceOver();
            } else {
                postDelayed(this, TICK);
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener, touches are ignored, and returning false leaves the gesture
        // unconsumed.
        if (gestureListener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                state = STATE_PRESSED;
                setPressed(true);
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressRunnable);
                removeCallbacks(progressRunnable);
                // The old state decides what to report. UP before the timeout leaves STATE_PRESSED
                // and counts as a click. UP in STATE_OVER reports nothing, since
                // onLongPressForceOver already ended the hold. CANCEL while pressed reports
                // nothing either.
                int oldState = state;
                state = STATE_IDLE;
                setPressed(false);
                progress = 0;
                invalidate();
                if (oldState == STATE_RECORDING) {
                    gestureListener.onLongPressEnd();
                } else if (oldState == STATE_PRESSED && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    gestureListener.onClick();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean recording = state == STATE_RECORDING || state == STATE_OVER;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The ring is a sixth of the smaller half-size, and the radius is inset by half of it so
        // the stroke stays inside the view. For example, a 120x120 view gives centre 60, ring 10,
        // radius 55 and an inner fill radius of 40.
        float ringWidth = Math.min(cx, cy) / 6f;
        float radius = Math.min(cx, cy) - ringWidth / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius, paint);
        if (recording && max > 0) {
            paint.setColor(Color.GREEN);
            // Sweeps clockwise from the top; progress 2500 of max 10000 draws a 90 degree arc.
            canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, -90, 360f * progress / max, false, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(recording ? Color.RED : Color.WHITE);
        canvas.drawCircle(cx, cy, radius - ringWidth * 1.5f, paint);
    }

    public interface GestureListener {

        void onClick();

        void onLongPressStart();

        void onLongPressEnd();

        void onLongPressForceOver();

        void onProgress(int progress);
    }
}
