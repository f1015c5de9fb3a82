/*
 * Shows a WeChat login prompt sized to the screen width. The close button just dismisses it. The
 * login button does nothing until the agreement view reports it is checked; then it dismisses and
 * has VipManager reset its refresh.
 */
package com.prilaren.wxpay.wx.wxbillingdialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.res.LayoutIds;
import app.res.ViewIds;
import app.vip.VipManager;

/**
 * No VIP found for this device: offers a WeChat login to look up the account's purchases.
 */
public class WxLoginBillingDialog extends BaseDialog {

    public WxLoginBillingDialog(Activity context) {
        // Width is the screen width less 60 dp, e.g. 1080 px at density 3 gives 1080 - 180 = 900
        // px; height wraps the content.
        super(context, LayoutIds.dialog2, (int) (context.getResources().getDisplayMetrics().widthPixels -
                context.getResources().getDisplayMetrics().density * 60),
                ViewGroup.LayoutParams.WRAP_CONTENT, false, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AgreementView tips = findViewById(ViewIds.rlTips);
        findViewById(ViewIds.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(ViewIds.btn_wxlogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false result from the agreement view keeps the dialog open and skips the
                // refresh.
                if (!tips.shakeIfUnchecked()) {
                    return;
                }
                dismiss();
                VipManager.getInstance().resetRefresh();
            }
        });
    }
}
