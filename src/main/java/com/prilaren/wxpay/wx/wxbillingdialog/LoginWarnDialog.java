/*
 * Two-button warning dialog that reports its outcome through LoginWarnListener. Close dismisses
 * and then calls onClose. Confirm calls onConfirm only after the AgreementView is ticked.
 */
package com.prilaren.wxpay.wx.wxbillingdialog;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import app.res.LayoutIds;
import app.res.ViewIds;

public class LoginWarnDialog extends BaseDialog {


    private LoginWarnListener listener;

    public LoginWarnDialog(Context context) {
        super(context, LayoutIds.dialog_login_warn, (int) (context.getResources().getDisplayMetrics().widthPixels -
                context.getResources().getDisplayMetrics().density * 60),
                ViewGroup.LayoutParams.WRAP_CONTENT, false,
                true);

    }

    /**
     * With a null listener, both buttons only dismiss. Returns this for chaining.
     */
    public LoginWarnDialog setListener(LoginWarnListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AgreementView agreementView = findViewById(ViewIds.rlTips);
        findViewById(ViewIds.tv_close).setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onClose();
            }
        });
        findViewById(ViewIds.fl_yes).setOnClickListener(v -> {
            // An unticked agreement shakes and keeps the dialog open, so onConfirm never fires
            // without consent.
            if (!agreementView.shakeIfUnchecked()) return;
            dismiss();
            if (listener != null) {
                listener.onConfirm();
            }
        });

    }


    public interface LoginWarnListener {

        void onClose();

        void onConfirm();
    }
}
