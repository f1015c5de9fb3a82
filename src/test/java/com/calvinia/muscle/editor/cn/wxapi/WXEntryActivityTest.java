/*
 * Drives the WeChat login and logoff flow of the settings screen in Robolectric, against a
 * loopback CDN and a fake billing server started fresh for each test. Each test opens settings
 * from the home screen once billing setup has reached the server. It then starts WXEntryActivity
 * with a hand-built SendAuth response, which imitates WeChat returning to the app with an
 * authorization code or an error. Results are read from toasts, the UserStore union id,
 * BillingHelper's login flag and which settings rows are visible.
 */
package com.calvinia.muscle.editor.cn.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.calvinia.muscle.editor.BillingServer;
import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.activity.SettingActivity;
import com.calvinia.muscle.editor.cn.R;
import com.prilaren.wxpay.wx.wxbillingdialog.LogoffDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.dorratra.BillingHelper;
import app.vip.UserStore;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    private MockWebServer cdn;
    private BillingServer billing;

    @Before
    public void startServers() throws Exception {
        cdn = CdnServer.start();
        billing = BillingServer.start();
        // Registers the code "code-1" with the fake server so it can answer it with the union id
        // "union-1" and the name "Muscle Fan", the two values that logIn and the assertions wait
        // for.
        billing.addWechatUser("code-1", "union-1", "Muscle Fan");
    }

    @After
    public void stopServers() throws Exception {
        cdn.shutdown();
        // The billing fake is stopped through its wrapped server, while the CDN is a bare
        // MockWebServer.
        billing.server.shutdown();
    }

    private SettingActivity openSettings() {
        MainActivity home = Flow.home();
        // Waits until payment is ready and the server has seen the wx/record call before tapping
        // the settings button, so settings opens only after billing setup has reached the server.
        Flow.await(() -> BillingHelper.getInstance().isPaymentReady() && billing.called("wx/record"));
        Flow.click(home.findViewById(R.id.ivBtnSetting));
        return (SettingActivity) Flow.next(home);
    }

    /**
     * Builds a SendAuth response carrying the given code and error code and starts WXEntryActivity
     * with it, returning that activity; an error code of 0 is the success case used for real
     * logins.
     */
    private static Activity authorize(String code, int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.errCode = errCode;
        return Flow.start(BillingServer.fromWechat(WXEntryActivity.class, resp));
    }

    private void logIn(SettingActivity settings) {
        authorize("code-1", 0);
        TextView name = settings.findViewById(R.id.tv_user_name);
        // Login counts as finished only when both the name shows on screen and the server has
        // received wx/login; either one alone can come first.
        Flow.await(() -> "Muscle Fan".equals(name.getText().toString()) && billing.called("wx/login"));
    }

    @Test
    public void wechatLoginFromSettingsBindsTheAccount() {
        SettingActivity settings = openSettings();
        Flow.click(settings.findViewById(R.id.rlLoginWx));
        // The tap alone only produces the cn_no_wxapp toast, so the actual login below is driven
        // through authorize instead of the button.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cn_no_wxapp), ShadowToast.getTextOfLatestToast());

        logIn(settings);

        assertEquals("union-1", UserStore.getInstance().getWeixinUnionId());
        assertTrue(BillingHelper.getInstance().isLoggedIn());
        assertEquals(View.GONE, settings.findViewById(R.id.rlLoginWx).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rlLogoutAccount).getVisibility());
    }

    @Test
    public void logOffNeedsASecondConfirmationThenUnbinds() {
        SettingActivity settings = openSettings();
        logIn(settings);

        Flow.click(settings.findViewById(R.id.rlLogoutAccount));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LogoffDialog);
        // The first confirmation must neither close the dialog nor reach the server; only the
        // second tap below may trigger wx/logout.
        Flow.click(dialog.findViewById(R.id.btn_yes));
        assertTrue(dialog.isShowing());
        assertFalse(billing.called("wx/logout"));

        Flow.click(dialog.findViewById(R.id.btn_yes));

        // Logout is asynchronous, so the test waits for both the server call and the cleared union
        // id before checking the UI.
        Flow.await(() -> billing.called("wx/logout") && UserStore.getInstance().getWeixinUnionId().isEmpty());
        assertFalse(dialog.isShowing());
        assertFalse(BillingHelper.getInstance().isLoggedIn());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rlLoginWx).getVisibility());
    }

    @Test
    public void deniedAuthorizationSendsNothing() {
        openSettings();

        // A denied authorization carries no code, so null is passed together with ERR_AUTH_DENIED.
        Activity entry = authorize(null, SendAuth.Resp.ErrCode.ERR_AUTH_DENIED);

        assertTrue(entry.isFinishing());
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        // Nothing may reach wx/auth when the user declined.
        assertFalse(billing.called("wx/auth"));
    }

    @Test
    public void codeTheServerRejectsReportsLoginFailure() {
        SettingActivity settings = openSettings();

        // "forged" was never registered with the billing server, so the server rejects it and
        // login must fail.
        authorize("forged", 0);

        String failed = RuntimeEnvironment.getApplication().getString(R.string.cn_wxlogin_failed);
        // The failure toast appears only after the server round trip, hence the wait rather than
        // an immediate check.
        Flow.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(UserStore.getInstance().getWeixinUnionId().isEmpty());
        assertFalse(BillingHelper.getInstance().isLoggedIn());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rlLoginWx).getVisibility());
    }
}
