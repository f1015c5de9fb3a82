/*
 * Non-cancelable confirmation dialog whose OK button only dismisses it.
 */
package com.prilaren.wxpay.wx.wxbillingdialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.res.LayoutIds;
import app.res.ViewIds;

public class ConfirmBillingDialog extends BaseDialog {

    public ConfirmBillingDialog(Activity context) {
        // Width is the screen width less 60 dp, a 30 dp margin per side; e.g. 1080 px at density 3
        // gives 900 px, and the height wraps the content.
        super(context, LayoutIds.dialog1, (int) (context.getResources().getDisplayMetrics().widthPixels -
                context.getResources().getDisplayMetrics().density * 60),
                ViewGroup.LayoutParams.WRAP_CONTENT, false, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up only after super.onCreate has set the content view.
        findViewById(ViewIds.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
