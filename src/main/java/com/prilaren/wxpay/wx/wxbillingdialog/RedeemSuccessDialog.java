/*
 * Full-screen, non-cancelable success notice whose title can be replaced by the message argument;
 * the OK button only dismisses. The window animation and full-screen size are applied in the
 * constructor, before the dialog is shown.
 */
package com.prilaren.wxpay.wx.wxbillingdialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.TextView;

import app.res.LayoutIds;
import app.lib.wxpay.StyleIds;
import app.res.ViewIds;

public class RedeemSuccessDialog extends Dialog {


    TextView okView;



    private TextView titleView;
    private String message;

    public RedeemSuccessDialog(Context context, String message, String message2) {
        super(context, StyleIds.dialog);
        this.message = message;

        // Back presses and outside taps are blocked, so OK is the only way to close it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        getWindow().setWindowAnimations(StyleIds.DialogWindowStyle);//添加动画
        //设置对话框铺满
        WindowManager.LayoutParams lp;
        // Match-parent size plus zero decor padding makes the window cover the whole screen.
        lp = this.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(lp);
    }

    private void initViews() {
        okView = findViewById(ViewIds.tv_ok);
        titleView = findViewById(ViewIds.tv_title);
        // A null or empty message keeps the layout's own title.
        if (!TextUtils.isEmpty(message)) {
            titleView.setText(message);
        }

        okView.setOnClickListener(view -> onOk());
    }

    public void onOk() {
        dismiss();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews looks up views, so it has to run after setContentView.
        setContentView(LayoutIds.dialog_redeem_success);
        initViews();
    }
}
