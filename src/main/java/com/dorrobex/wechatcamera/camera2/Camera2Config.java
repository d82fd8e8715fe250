/*
 * Global mutable static settings that a caller sets before starting capture: lens side, the tap
 * and hold gestures, recording limits in milliseconds, toast texts and save folders. A change
 * stays in effect for every later capture screen until it is set again.
 */
package com.dorrobex.wechatcamera.camera2;

import android.os.Environment;

/**
 * 拍摄配置，调用 Camera2RecordActivity.start() 之前设置
 */

public class Camera2Config {

    public static boolean IS_CAMERA_FONT = false;  // 是否使用前置摄像头
    public static boolean ENABLE_CAPTURE = true;   // 点击拍照
    public static boolean ENABLE_RECORD = true;    // 长按录像

    public static int RECORD_MAX_TIME = 10000;     // 最长录制时间，毫秒
    public static int RECORD_MIN_TIME = 1000;      // 最短录制时间，毫秒

    public static String videoTimeShort = "Recording too short";
    public static String videoRecodeFail = "Recording failed";
    public static String videoTakePictureFail = "Taking the picture failed";

    // 保存目录，以 "/" 结尾
    public static String PATH_SAVE_PIC = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wechatcamera/picture/";
    public static String PATH_SAVE_VIDEO = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wechatcamera/video/";
}
