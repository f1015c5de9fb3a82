/*
 * Redeems codes from the settings screen against BillingServer, where GIFT-1 is registered as a
 * gift of the FOREVER product. A valid code closes the redeem dialog, makes the user VIP and shows
 * a LogoutDialog titled with the exchanged message. An unknown code, or a code used a second time,
 * leaves the redeem dialog open with the server's reason under the field.
 */
package app.dorratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.calvinia.muscle.editor.BillingServer;
import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.activity.SettingActivity;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.manager.VipManager;
import com.prilaren.wxpay.wx.wxbillingdialog.LogoutDialog;
import com.prilaren.wxpay.wx.wxbillingdialog.RedeemDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class RedeemDialogHelperTest {

    /**
     * Product id the gift code grants; only passed to addGift.
     */
    private static final String FOREVER = "manlook_vip_forever_9d15a3736b29aa53";

    private MockWebServer cdn;
    private BillingServer billing;

    @Before
    public void startServers() throws Exception {
        cdn = CdnServer.start();
        billing = BillingServer.start();
        billing.addGift("GIFT-1", FOREVER);
    }

    @After
    public void stopServers() throws Exception {
        cdn.shutdown();
        billing.server.shutdown();
    }

    private SettingActivity openSettings() {
        MainActivity home = Flow.home();
        // Settings are opened only after payment is ready and the wx/record call has reached the
        // server, so the VIP state is loaded before redeeming.
        Flow.await(() -> BillingHelper.getInstance().isPaymentReady() && billing.called("wx/record"));
        Flow.click(home.findViewById(R.id.ivBtnSetting));
        return (SettingActivity) Flow.next(home);
    }

    /**
     * Opens a fresh redeem dialog, types the code and confirms; the dialog is returned so callers
     * can check whether it stayed open.
     */
    private static Dialog enterCode(SettingActivity settings, String code) {
        Flow.click(settings.findViewById(R.id.rlRedeemCode));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RedeemDialog);
        ((EditText) dialog.findViewById(R.id.et_code)).setText(code);
        Flow.click(dialog.findViewById(R.id.btn_ok));
        return dialog;
    }

    @Test
    public void giftCodeFromSettingsGrantsVip() {
        SettingActivity settings = openSettings();
        assertFalse(VipManager.getInstance().isVip());

        Dialog dialog = enterCode(settings, "GIFT-1");

        Flow.await(() -> ShadowDialog.getLatestDialog() instanceof LogoutDialog);
        Flow.await(() -> VipManager.getInstance().isVip());
        // The redeem dialog closed itself on success.
        assertFalse(dialog.isShowing());
        assertEquals(settings.getString(R.string.wxpay_exchanged),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void invalidAndUsedCodesShowTheServersReason() {
        SettingActivity settings = openSettings();

        Dialog dialog = enterCode(settings, "NOPE");
        TextView error = dialog.findViewById(R.id.tv_error_code);
        // The unknown-code message appears in the dialog's error field and the dialog stays up.
        Flow.await(() -> "无效兑换码，请重新输入".equals(error.getText().toString()));
        assertTrue(dialog.isShowing());

        dialog.dismiss();
        enterCode(settings, "GIFT-1");
        Flow.await(() -> ShadowDialog.getLatestDialog() instanceof LogoutDialog);
        // Closes the success dialog so the next redeem dialog is the latest one.
        ShadowDialog.getLatestDialog().dismiss();
        // The same code again, now already used, must give the already-redeemed message.
        Dialog again = enterCode(settings, "GIFT-1");
        TextView againError = again.findViewById(R.id.tv_error_code);
        Flow.await(() -> "兑换码已被兑换，请重新输入".equals(againError.getText().toString()));
    }
}
