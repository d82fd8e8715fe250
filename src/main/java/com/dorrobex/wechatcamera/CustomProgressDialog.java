/*
 * Shows a single untitled, non-cancelable dialog holding a spinning ProgressBar through a static
 * field. dismiss() hides the dialog if it is still showing and clears the field, so calling it
 * again does nothing.
 */
package com.dorrobex.wechatcamera;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * 加载框，PlayerVideoActivity 准备好视频后关闭
 */

public class CustomProgressDialog {

    private static Dialog dialog;

    public static void show(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
