/*
 * Click handler that shows a new LoginGuideDialog over the activity given at construction, so each
 * click creates a fresh dialog.
 */
package app.vip;

import android.app.Activity;
import android.view.View;

import com.prilaren.wxpay.wx.wxbillingdialog.LoginGuideDialog;

class OpenBillingClickListener implements View.OnClickListener {
    final Activity activity;

    OpenBillingClickListener(VipManager.VipCallback callback, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        new LoginGuideDialog(activity).show();
    }
}
