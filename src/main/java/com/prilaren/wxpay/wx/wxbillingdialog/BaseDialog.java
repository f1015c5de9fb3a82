/*
 * Subclasses pass a layout, a window size and flags to the constructor. onCreate then inflates the
 * layout and applies the size, center gravity and dim amount to the window attributes. These
 * values therefore take effect only once the dialog is first created.
 */
package com.prilaren.wxpay.wx.wxbillingdialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import app.lib.wxpay.StyleIds;

/**
 * A centered dialog of one layout with a fixed window size.
 */
public class BaseDialog extends Dialog {

    private final int layoutId;
    private final int width;
    private final int height;
    private final boolean dimBehind;

    public BaseDialog(Context context, int layoutId, int width, int height, boolean cancelable, boolean dimBehind) {
        super(context, StyleIds.dialog);
        this.layoutId = layoutId;
        this.width = width;
        this.height = height;
        this.dimBehind = dimBehind;
        setCancelable(cancelable);
        // One flag governs both back-press and outside-touch cancellation.
        setCanceledOnTouchOutside(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = width;
            lp.height = height;
            lp.gravity = Gravity.CENTER;
            // 0.5 dims the content behind by half, while 0 leaves it undimmed.
            lp.dimAmount = dimBehind ? 0.5f : 0f;
            window.setAttributes(lp);
        }
    }
}
