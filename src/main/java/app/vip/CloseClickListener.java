/*
 * Click handler that calls VipManager.resetRefresh, which clears the refresh flag and sends a
 * WxPayApi auth request.
 */
package app.vip;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    CloseClickListener(VipManager.VipCallback callback) {
    }

    @Override
    public void onClick(View view) {
        VipManager.getInstance().resetRefresh();
    }
}
