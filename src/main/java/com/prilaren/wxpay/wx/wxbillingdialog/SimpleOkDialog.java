/*
 * One-button dialog sized to the screen width minus 60 dp, whose OK button dismisses it; it
 * reports nothing to the caller.
 */
package com.prilaren.wxpay.wx.wxbillingdialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.res.LayoutIds;
import app.res.ViewIds;

public class SimpleOkDialog extends BaseDialog {


    private TextView okButton;

    public SimpleOkDialog(Context context) {
        super(context, LayoutIds.dialog8, (int) (context.getResources().getDisplayMetrics().widthPixels -
                context.getResources().getDisplayMetrics().density * 60),
                ViewGroup.LayoutParams.WRAP_CONTENT, false,
                true);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        okButton=findViewById(ViewIds.btn_ok);




        // No listener is kept, so this click has no effect beyond closing the dialog.
        okButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                dismiss();
            }
        });


    }


}
