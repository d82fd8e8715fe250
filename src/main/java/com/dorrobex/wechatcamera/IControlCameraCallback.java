/*
 * Lets a caller receive a saved picture or clip path, or learn that capture was closed.
 */
package com.dorrobex.wechatcamera;

/**
 * 由调用方实现，接收拍摄结果
 */

public interface IControlCameraCallback {

    void compeleteCapturePath(String path); // 图片或视频文件路径

    void closeCaptureView(); // 点击返回，关闭了拍摄界面
}
