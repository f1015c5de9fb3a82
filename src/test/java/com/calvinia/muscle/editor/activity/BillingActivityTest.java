/*
 * Tests the billing screen in Robolectric against a CDN mock and a billing mock server, both
 * started before each test and shut down after it. openFromHome waits until the billing helper
 * reports payment ready and the billing server has seen a wx/record call, then taps the home
 * screen's pro button. Tests then choose plans, press continue or restore, or feed WeChat
 * responses through WXPayEntryActivity and WXEntryActivity with intents built by
 * BillingServer.fromWechat. Results are read from the server's recorded orders and paths, from
 * dialogs and toasts, and from VipManager's VIP flag.
 */
package com.calvinia.muscle.editor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.calvinia.muscle.editor.BillingServer;
import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.cn.wxapi.WXEntryActivity;
import com.calvinia.muscle.editor.cn.wxapi.WXPayEntryActivity;
import com.calvinia.muscle.editor.manager.VipManager;
import com.prilaren.wxpay.wx.wxbillingdialog.ConfirmBillingDialog;
import com.prilaren.wxpay.wx.wxbillingdialog.PayDialog;
import com.prilaren.wxpay.wx.wxbillingdialog.WxLoginBillingDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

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
public class BillingActivityTest {

    private MockWebServer cdn;
    private BillingServer billing;

    @Before
    public void startServers() throws Exception {
        cdn = CdnServer.start();
        billing = BillingServer.start();
    }

    @After
    public void stopServers() throws Exception {
        cdn.shutdown();
        billing.server.shutdown();
    }

    private BillingActivity openFromHome() {
        MainActivity home = Flow.home();
        // Tapping only after both hold means tests that count billing.paths start after the
        // initial wx/record call.
        Flow.await(() -> BillingHelper.getInstance().isPaymentReady() && billing.called("wx/record"));
        Flow.click(home.findViewById(R.id.ivBtnPro));
        return (BillingActivity) Flow.next(home);
    }

    @Test
    public void proButtonOpensPlansAndPurchaseAsksForWechat() {
        BillingActivity billingPage = openFromHome();
        // With the yearly plan chosen, tvDiscordYear shows its price per month.
        assertEquals("Only ¥8.17 a month", ((TextView) billingPage.findViewById(R.id.tvDiscordYear)).getText().toString());

        Flow.click(billingPage.findViewById(R.id.rlBtnMonth));
        assertTrue(billingPage.findViewById(R.id.rlBtnMonth).isSelected());
        assertFalse(billingPage.findViewById(R.id.rlBtnYear).isSelected());
        Flow.click(billingPage.findViewById(R.id.tvBtnContinue));

        // No WeChat package is installed in this test, so continue shows cn_no_wxapp and places no
        // order.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cn_no_wxapp), ShadowToast.getTextOfLatestToast());
        assertTrue(billing.orders.isEmpty());
        assertFalse(VipManager.getInstance().isVip());
    }

    @Test
    public void monthPlanWithWechatPlacesOneOrder() throws Exception {
        // Registers a package named com.tencent.mm with the shadow package manager, so the app
        // finds WeChat installed.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        BillingActivity billingPage = openFromHome();

        Flow.click(billingPage.findViewById(R.id.rlBtnMonth));
        Flow.click(billingPage.findViewById(R.id.tvBtnContinue));

        Flow.await(() -> billing.called("wx/order"));
        // The 300 ms pause after the first order call lets a second order, if one were sent, be
        // recorded before the count.
        Thread.sleep(300);
        // Orders are read under the billing object's lock, because MockWebServer handles requests
        // on its own threads.
        synchronized (billing) {
            assertEquals(1, billing.orders.size());
            // The month plan is expected to send this exact goodsId.
            assertEquals("manlook_vip_month_caa7c92295a46355", billing.orders.get(0).path("goodsId").asText());
        }
        assertFalse(VipManager.getInstance().isVip());
    }

    @Test
    public void wechatPaySuccessUnlocksVipAndOffersBinding() {
        BillingActivity billingPage = openFromHome();
        assertFalse(VipManager.getInstance().isVip());

        PayResp resp = new PayResp();
        // An errCode of 0 is WeChat's success code.
        resp.errCode = 0;
        Activity entry = Flow.start(BillingServer.fromWechat(WXPayEntryActivity.class, resp));

        assertTrue(entry.isFinishing());
        assertTrue(VipManager.getInstance().isVip());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PayDialog && dialog.isShowing());
        assertEquals("支付成功", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("绑定微信", ((TextView) dialog.findViewById(R.id.tv_yes)).getText().toString());
        // With no WeChat account bound, the page stays open and the dialog offers binding.
        assertFalse(billingPage.isFinishing());
    }

    @Test
    public void boundUserPaySuccessConfirmsAndClosesThePage() {
        // The fake server maps login code code-9 to union id union-9 and the name Buyer.
        billing.addWechatUser("code-9", "union-9", "Buyer");
        BillingActivity billingPage = openFromHome();
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "code-9";
        Flow.start(BillingServer.fromWechat(WXEntryActivity.class, auth));
        // The login is done only once the union id is stored and wx/login was called.
        Flow.await(() -> "union-9".equals(UserStore.getInstance().getWeixinUnionId()) && billing.called("wx/login"));

        PayResp resp = new PayResp();
        resp.errCode = 0;
        Flow.start(BillingServer.fromWechat(WXPayEntryActivity.class, resp));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PayDialog && dialog.isShowing());
        assertEquals("可在设置页面管理你的VIP功能。", ((TextView) dialog.findViewById(R.id.tv_tip)).getText().toString());

        // For a bound user, tv_done closes the billing page.
        Flow.click(dialog.findViewById(R.id.tv_done));

        assertTrue(billingPage.isFinishing());
        assertTrue(VipManager.getInstance().isVip());
    }

    @Test
    public void wechatPayFailureIsNotVipAndRetryWithoutAnOrderSendsNone() {
        openFromHome();
        PayResp resp = new PayResp();
        // An errCode of -1 marks a failed payment.
        resp.errCode = -1;
        Flow.start(BillingServer.fromWechat(WXPayEntryActivity.class, resp));
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals("支付失败", ((TextView) failed.findViewById(R.id.tv_title)).getText().toString());

        // fl_yes retries, but since no order was placed earlier, nothing is sent.
        Flow.click(failed.findViewById(R.id.fl_yes));

        assertFalse(failed.isShowing());
        assertFalse(VipManager.getInstance().isVip());
        assertTrue(billing.orders.isEmpty());
    }

    @Test
    public void restoreFindsNoPurchaseForAFreeUserAndOffersLogin() {
        BillingActivity billingPage = openFromHome();
        // The request count before restore, so the assert below proves that restore reached the
        // server.
        int records = billing.paths.size();

        Flow.click(billingPage.findViewById(R.id.tvBtnRestore));
        Flow.await(() -> ShadowDialog.getLatestDialog() instanceof WxLoginBillingDialog);
        assertEquals("Log in with WeChat",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btn_wxlogin)).getText().toString());

        assertTrue(billing.paths.size() > records);
        assertFalse(VipManager.getInstance().isVip());
    }

    @Test
    public void restoreFindsAPaidRecordAndConfirms() {
        BillingActivity billingPage = openFromHome();
        // Grants a purchase on the billing server to this device's user uuid before restore is
        // tapped.
        billing.grant(UserStore.getInstance().getUserUuid(), 0);

        Flow.click(billingPage.findViewById(R.id.tvBtnRestore));
        Flow.await(() -> ShadowDialog.getLatestDialog() instanceof ConfirmBillingDialog);
        // The VIP flag can change after the dialog shows, so it is awaited on its own.
        Flow.await(() -> VipManager.getInstance().isVip());

        Flow.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
