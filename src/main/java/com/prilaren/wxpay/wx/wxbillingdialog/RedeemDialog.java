/*
 * Non-cancelable dialog that reads a code, hands it to RedeemListener and stays open. This lets
 * the caller report errors through setMessage or dismiss it.
 */
package com.prilaren.wxpay.wx.wxbillingdialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.res.LayoutIds;
import app.res.ViewIds;

/**
 * Gift code input.
 */
public class RedeemDialog extends BaseDialog {

    public interface RedeemListener {
        void onRedeem(String code);
    }

    private final RedeemListener listener;
    /**
     * Stays null until onCreate runs, so setMessage called earlier has no effect.
     */
    private TextView errorText;

    public RedeemDialog(Activity context, RedeemListener listener) {
        super(context, LayoutIds.dialog_redeem, (int) (context.getResources().getDisplayMetrics().widthPixels -
                context.getResources().getDisplayMetrics().density * 60),
                ViewGroup.LayoutParams.WRAP_CONTENT, false, true);
        this.listener = listener;
    }

    public void setMessage(String message) {
        if (errorText != null) {
            errorText.setText(message);
            // An empty or null message hides the error line instead of leaving a blank gap.
            errorText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText codeEdit = findViewById(ViewIds.et_code);
        errorText = findViewById(ViewIds.tv_error_code);
        findViewById(ViewIds.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(ViewIds.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding whitespace is trimmed, and a blank code is ignored silently with no
                // message shown.
                String code = codeEdit.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    return;
                }
                // Clears any earlier error before submitting, so a stale message does not linger
                // while the listener works.
                setMessage("");
                if (listener != null) {
                    // The dialog is not dismissed here; closing it is left to the listener's
                    // owner.
                    listener.onRedeem(code);
                }
            }
        });
    }
}
