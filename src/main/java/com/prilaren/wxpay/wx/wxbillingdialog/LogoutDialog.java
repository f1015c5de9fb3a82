/*
 * Full-screen, non-cancelable confirmation dialog built directly on the platform Dialog with its
 * own window setup. It offers an optional title override, and an AgreementView gates confirmation.
 * Cancel reports before dismissing, while confirm dismisses before reporting.
 */
package com.prilaren.wxpay.wx.wxbillingdialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.res.LayoutIds;
import app.lib.wxpay.StyleIds;
import app.res.ViewIds;

public class LogoutDialog extends Dialog {
    private LogoutListener listener;
    TextView cancelButton;
    FrameLayout okButton2;
    AgreementView agreementView;
    private TextView titleView;
    private String message;

    /**
     * The listener may be null; both buttons then only dismiss.
     */
    public LogoutDialog(Context context, String message, LogoutListener listener) {
        super(context, StyleIds.dialog);
        this.listener = listener;
        this.message = message;


        // Back presses and outside taps are both blocked, so the two buttons are the only way out.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        getWindow().setWindowAnimations(StyleIds.DialogWindowStyle);//添加动画
        //设置对话框铺满
        WindowManager.LayoutParams lp;
        // Window attributes are changed in the constructor, before show, so the dialog fills the
        // screen from its first frame.
        lp = this.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(lp);
    }

    private void initViews() {
        okButton2 = findViewById(ViewIds.tv_ok);
        cancelButton = findViewById(ViewIds.tv_cancel);
        titleView = findViewById(ViewIds.tv_title);
        agreementView =findViewById(ViewIds.rlTips);

        okButton2.setOnClickListener(view -> onConfirm());
        cancelButton.setOnClickListener(view -> onCancel2());

        // A null or empty message keeps the title from the layout.
        if (!TextUtils.isEmpty(message)) {
            titleView.setText(message);
        }

    }

    public void onCancel2() {
        if(listener!=null){
            listener.onCancel();
        }
        dismiss();
    }

    public void onConfirm() {
        // An unticked agreement shakes and aborts, leaving the dialog up with no callback.
        if (!agreementView.shakeIfUnchecked()) return;
        dismiss();
        if (listener != null) {
            listener.onConfirm();
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views exist only after setContentView, so initViews must follow it.
        setContentView(LayoutIds.dialog_redeem_success_logout);
        initViews();
    }

    public interface LogoutListener {
        void onConfirm();
        void onCancel();
    }

}
