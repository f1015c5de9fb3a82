/*
 * Non-cancelable dialog with a close button and a retest button. Both buttons dismiss it, and
 * retest also forwards the click to an optional listener set through setRetestListener.
 */
package com.prilaren.wxpay.wx.wxbillingdialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.res.LayoutIds;
import app.res.ViewIds;

public class RetestBillingDialog extends BaseDialog {

    /**
     * Read only at click time, so it may be set before or after the dialog is shown.
     */
    private View.OnClickListener retestListener;

    public RetestBillingDialog(Activity context) {
        super(context, LayoutIds.dialog3, (int) (context.getResources().getDisplayMetrics().widthPixels -
                context.getResources().getDisplayMetrics().density * 60),
                ViewGroup.LayoutParams.WRAP_CONTENT, false, true);
    }

    public void setRetestListener(View.OnClickListener listener) {
        this.retestListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Close only dismisses; it does not notify the retest listener.
        findViewById(ViewIds.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(ViewIds.btn_reTesting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, and the listener receives the
                // clicked button view.
                dismiss();
                if (retestListener != null) {
                    retestListener.onClick(v);
                }
            }
        });
    }
}
