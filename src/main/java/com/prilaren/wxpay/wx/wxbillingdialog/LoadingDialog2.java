/*
 * Shows a loading layout in a dialog as wide as the screen minus 60 dp, with wrap-content height.
 * It adds no behavior beyond its base dialog.
 */
package com.prilaren.wxpay.wx.wxbillingdialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import app.res.LayoutIds;

public class LoadingDialog2 extends BaseDialog {


    public LoadingDialog2(Activity context) {
        super(context, LayoutIds.wxpay_dialog_loading, (int) (context.getResources().getDisplayMetrics().widthPixels -
                context.getResources().getDisplayMetrics().density * 60),
                ViewGroup.LayoutParams.WRAP_CONTENT, false, true);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
  }


}
