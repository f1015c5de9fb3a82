/*
 * Two-step confirmation dialog. The first OK press reports and swaps in a stronger warning; only
 * the second OK press dismisses. Every press reports to LogoffListener whether OK was pressed and
 * whether it was still the first step.
 */
package com.prilaren.wxpay.wx.wxbillingdialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import app.res.LayoutIds;
import app.res.ViewIds;

public class LogoffDialog extends BaseDialog {
    private LogoffListener listener;
    /**
     * True until the first OK press. It is passed as the warn argument and then flipped.
     */
    private boolean confirmPending = true;

    public LogoffDialog(Activity context) {
        super(context, LayoutIds.dialog_logoff, (int) (context.getResources().getDisplayMetrics().widthPixels -
                context.getResources().getDisplayMetrics().density * 60),
                ViewGroup.LayoutParams.WRAP_CONTENT, false,
                true);

    }

    public LogoffDialog setListener(LogoffListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView closeView = findViewById(ViewIds.btn_close);
        TextView okView = findViewById(ViewIds.btn_yes);
        TextView tipView = findViewById(ViewIds.tv_tip);

        // Close dismisses at either step and reports the current step.
        closeView.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onResult(false, confirmPending);
            }
        });
        okView.setOnClickListener(v -> {
            // The listener sees the state before the flip, so the first press reports warn true
            // and the second reports warn false.
            if (listener != null) {
                listener.onResult(true, confirmPending);
            }
            if (confirmPending) {
                confirmPending = false;
                tipView.setText("您注销账号后，可能无法正常使用VIP，及无法找回VIP状态。");
                okView.setText("确认注销");
            } else {
                dismiss();
            }
        });

    }


    public interface LogoffListener {
        void onResult(boolean show, boolean warn);
    }
}
