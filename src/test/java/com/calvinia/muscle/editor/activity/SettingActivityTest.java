/*
 * Drives the settings screen under Robolectric and checks what each row starts, stores or shows,
 * reaching the screen from the home screen in every test. One MockWebServer from CdnServer serves
 * the whole class, and the pay and feedback base URLs point at it. The restore test runs its own
 * BillingServer and then points the pay URL back at this one. Taps go through Flow.click, started
 * Intents are read from the Robolectric activity shadow, and dialogs from ShadowDialog. Several
 * tests change shared state, such as VIP status, login or a stored switch, and put it back before
 * they end.
 */
package com.calvinia.muscle.editor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.calvinia.muscle.editor.BillingServer;
import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.UserSettings;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.BodyModeDialog;
import com.calvinia.muscle.editor.manager.CustomDataSettings;
import com.prilaren.feedback.manager.FeedbackManager;
import com.prilaren.wxpay.billing.bean.VipState;
import com.prilaren.wxpay.billing.event.VipUpdateEvent;
import com.prilaren.wxpay.wx.wechatpay1.bean.WxUserInfo;
import com.tencent.mmkv.MMKV;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.dorratra.BillingCache;
import app.dorratra.BillingHelper;
import app.dorratra.EventBusProvider;
import app.vip.WxPayApi;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Shared by every test in the class: started once before the first test and shut down after
     * the last.
     */
    private static MockWebServer cdn;

    @BeforeClass
    public static void startServers() throws Exception {
        cdn = CdnServer.start();
        // The static base URLs are set before any activity runs, so requests built from them go to
        // the mock server's /pay/ and /feedback/ paths.
        WxPayApi.baseUrl = cdn.url("/pay/").toString();
        FeedbackManager.baseUrl = cdn.url("/feedback/").toString();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        cdn.shutdown();
    }

    /**
     * Opens a fresh home screen, taps its settings button and casts the activity that Flow.next
     * reports as started, so each test works on its own settings instance.
     */
    private static SettingActivity settings() {
        MainActivity home = Flow.home();
        Flow.click(home.findViewById(R.id.ivBtnSetting));
        return (SettingActivity) Flow.next(home);
    }

    /**
     * Taps a view and returns the Intent Robolectric recorded as the activity's next started one,
     * or null if the tap started none; reading it consumes it, so consecutive taps each see their
     * own Intent.
     */
    private static Intent tap(Activity activity, int id) {
        Flow.click(activity.findViewById(id));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rowsOpenTheirScreens() {
        SettingActivity settings = settings();

        // Each tap's Intent is read before the next tap, so this order pairs every row with the
        // Intent it started.
        Intent pro = tap(settings, R.id.rlBtnUpdateToPro);
        Intent privacy = tap(settings, R.id.rlBtnPrivacyPolicy);
        Intent terms = tap(settings, R.id.rlBtnTerms);
        Intent rate = tap(settings, R.id.rlBtnRate);
        Intent share = tap(settings, R.id.rlBtnShare);
        Intent feedback = tap(settings, R.id.rlBtnContactUsCn);

        assertEquals(BillingActivity.class.getName(), pro.getComponent().getClassName());
        assertEquals(3, pro.getIntExtra("enterType", -1));
        // Privacy and terms are told apart only by their type extra, 0 and 1.
        assertEquals(0, privacy.getIntExtra("type", -1));
        assertEquals(1, terms.getIntExtra("type", -1));
        // Rating goes through a market: URI built from this app's package name.
        assertEquals("market://details?id=" + settings.getPackageName(), rate.getDataString());
        // Sharing wraps an ACTION_SEND Intent in a chooser, so the send Intent has to be unpacked
        // from EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals("com.prilaren.feedback.FeedbackActivity", feedback.getComponent().getClassName());
    }

    @Test
    public void privacyAndTermsPagesLoadTheirDocuments() {
        SettingActivity settings = settings();
        Flow.click(settings.findViewById(R.id.rlBtnPrivacyPolicy));
        // Both pages are started from settings, so Flow.next is asked about settings each time,
        // right after the matching tap.
        Activity privacy = Flow.next(settings);
        Flow.click(settings.findViewById(R.id.rlBtnTerms));
        Activity terms = Flow.next(settings);

        assertEquals(privacy.getString(R.string.privacy_policy),
                ((TextView) privacy.findViewById(R.id.tvTitle)).getText().toString());
        // Robolectric's WebView shadow records the last URL loaded. The privacy URL only has to
        // contain the file name, but the terms URL must end with it.
        assertTrue(shadowOf((WebView) privacy.findViewById(R.id.wbView)).getLastLoadedUrl().contains("/privacy.html"));
        assertEquals(terms.getString(R.string.terms_of_use),
                ((TextView) terms.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(shadowOf((WebView) terms.findViewById(R.id.wbView)).getLastLoadedUrl().endsWith("/agreement.html"));

        // The back arrow only needs to call finish, and isFinishing turns true as soon as it does.
        Flow.click(terms.findViewById(R.id.ivBack));
        assertTrue(terms.isFinishing());
    }

    @Test
    public void subscriptionInfoShowsThePriceTermsWithBoldParts() {
        SettingActivity settings = settings();
        Flow.click(settings.findViewById(R.id.rlSubscribe));
        Activity info = Flow.next(settings);
        // The subscription text is filled in later, so the test waits until the TextView is
        // non-empty before reading it.
        Flow.await(() -> ((TextView) info.findViewById(R.id.tvSubInfo)).getText().length() > 0);

        CharSequence text = ((TextView) info.findViewById(R.id.tvSubInfo)).getText();
        assertTrue(text.toString().startsWith("\nPro membership unlocks"));
        // No asterisk may reach the screen, and exactly two StyleSpans must cover the two bolded
        // phrases, in the order getSpans returns them.
        assertFalse(text.toString().contains("*"));
        Spanned spanned = (Spanned) text;
        StyleSpan[] bold = spanned.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(2, bold.length);
        assertEquals("Pro membership", text.subSequence(spanned.getSpanStart(bold[0]), spanned.getSpanEnd(bold[0])).toString());
        assertEquals("Subscriptions renew automatically",
                text.subSequence(spanned.getSpanStart(bold[1]), spanned.getSpanEnd(bold[1])).toString());
    }

    @Test
    public void individuationSwitchIsStoredAndToggledBack() {
        SettingActivity settings = settings();
        Flow.click(settings.findViewById(R.id.rlBtnIndividuation));
        Activity page = Flow.next(settings);
        // The starting value is read rather than assumed, because stored settings can carry over
        // from earlier tests. The first tap must invert it, and the second must restore it.
        boolean before = UserSettings.isAgreeIndividuation();
        assertEquals(before, page.findViewById(R.id.ivSelected).isSelected());

        Flow.click(page.findViewById(R.id.flSelected));
        assertEquals(!before, UserSettings.isAgreeIndividuation());
        assertEquals(!before, page.findViewById(R.id.ivSelected).isSelected());
        // The value must also reach the MMKV store user_data under agree_individuation. The old
        // value is passed as the default, so a missing key fails the check.
        assertEquals(!before, MMKV.mmkvWithID("user_data").decodeBool("agree_individuation", before));

        Flow.click(page.findViewById(R.id.flSelected));
        assertEquals(before, UserSettings.isAgreeIndividuation());
    }

    @Test
    public void bodyModeDialogStoresTheChosenMode() {
        SettingActivity settings = settings();
        int before = CustomDataSettings.detectMode;
        // Picking the mode opposite the current one shows a change whatever detectMode starts at:
        // 1 picks 0, and any other value picks 1.
        int chosen = before == 1 ? 0 : 1;
        Flow.click(settings.findViewById(R.id.rlBtnVideoBody));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BodyModeDialog);

        // Mode 1 goes with the single-body row and 0 with the multi-body row. Tapping a row must
        // select its selector button before OK is pressed.
        Flow.click(dialog.findViewById(chosen == 1 ? R.id.rlSingleBodyMode : R.id.rlMultiBodyMode));
        assertTrue(dialog.findViewById(chosen == 1 ? R.id.btnSingleSelector : R.id.btnMultiSelector).isSelected());
        Flow.click(dialog.findViewById(R.id.tvBtnOk));
        // Idle time lets the OK handling finish before detectMode, the mode label and the dialog
        // are checked.
        Flow.idle(1000);

        assertEquals(chosen, CustomDataSettings.detectMode);
        assertEquals(settings.getString(chosen == 1 ? R.string.single_body : R.string.multi_body),
                ((TextView) settings.findViewById(R.id.tvBodyMode)).getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void copyEmailPutsTheAddressOnTheClipboard() {
        SettingActivity settings = settings();

        Flow.click(settings.findViewById(R.id.ivBtnCopyEmail));

        // Robolectric's clipboard keeps the clip, so the first item of the primary clip can be
        // compared with the email_address string.
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(settings.getString(R.string.email_address),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void vipStatusShowsExpiryOrPermanentAndHidesWhenExpired() {
        SettingActivity settings = settings();
        View vipRow = settings.findViewById(R.id.rlVipPro);
        TextView level = settings.findViewById(R.id.tv_user_level);
        // Expiry one week ahead: 7 days × 86400000 ms per day.
        long expiry = System.currentTimeMillis() + 7L * 86400000L;
        try {
            // VIP state reaches the screen only as a VipUpdateEvent on the app's event bus. Each
            // post is followed by idle time, so the screen can handle it before the asserts.
            EventBusProvider.getEventBus().post(new VipUpdateEvent(0, vip(expiry)));
            Flow.idle(100);
            assertEquals(View.VISIBLE, vipRow.getVisibility());
            // A future expiry appears as a date formatted yyyy/MM/dd inside the limited-VIP
            // string.
            assertEquals(settings.getString(R.string.cn_user_level_limited_vip,
                    new SimpleDateFormat("yyyy/MM/dd").format(new Date(expiry))), level.getText().toString());

            EventBusProvider.getEventBus().post(new VipUpdateEvent(0, vip(0)));
            Flow.idle(100);
            // With isVip true and an expiredTime of 0, the one-time VIP string must appear instead
            // of a date.
            assertEquals(settings.getString(R.string.cn_user_level_one_time_vip), level.getText().toString());

            // An expiry one second in the past must hide the VIP row and show the upgrade row
            // again.
            EventBusProvider.getEventBus().post(new VipUpdateEvent(0, vip(System.currentTimeMillis() - 1000)));
            Flow.idle(100);
            assertEquals(View.GONE, vipRow.getVisibility());
            assertEquals(View.VISIBLE, settings.findViewById(R.id.rlBtnUpdateToPro).getVisibility());
        } finally {
            // Posting a null state in finally resets VIP status for later tests, even when an
            // assert above failed.
            EventBusProvider.getEventBus().post(new VipUpdateEvent(0, null));
            Flow.idle(100);
        }
    }

    @Test
    public void restoreForAnUnpaidDeviceAsksForWechatLoginAndRedeemOpensItsDialog() throws Exception {
        // A billing server runs for this test only. The finally block shuts it down and points
        // WxPayApi.baseUrl back at the class server, so the pay URL may differ while the test
        // runs.
        BillingServer billing = BillingServer.start();
        try {
            SettingActivity settings = settings();

            Flow.click(settings.findViewById(R.id.rlRestore));
            // Dialog classes are matched by simple name; the wait ends once the latest dialog is
            // the login billing dialog.
            Flow.await(() -> ShadowDialog.getLatestDialog() != null
                    && "WxLoginBillingDialog".equals(ShadowDialog.getLatestDialog().getClass().getSimpleName()));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // At least one request must have reached the billing server, yet the device must still
            // not be VIP.
            assertTrue(billing.paths.size() > 0);
            assertFalse(com.calvinia.muscle.editor.manager.VipManager.getInstance().isVip());

            Flow.click(settings.findViewById(R.id.rlRedeemCode));
            Dialog redeem = ShadowDialog.getLatestDialog();
            assertTrue(redeem.isShowing());
            assertEquals("RedeemDialog", redeem.getClass().getSimpleName());
        } finally {
            billing.server.shutdown();
            WxPayApi.baseUrl = cdn.url("/pay/").toString();
        }
    }

    @Test
    public void wechatRowsFollowTheLoginStateAndLogOffAsksTwice() {
        SettingActivity settings = settings();
        Flow.click(settings.findViewById(R.id.rlLoginWx));
        // Before any login, tapping the login row only shows the cn_no_wxapp toast.
        assertEquals(settings.getString(R.string.cn_no_wxapp), ShadowToast.getTextOfLatestToast());

        // Login is faked by filling BillingCache and having BillingHelper post the current login.
        // The screen must then swap the login row for the logout row and show the nickname.
        WxUserInfo user = new WxUserInfo();
        user.nickname = "Lin";
        BillingCache.getInstance().setUserInfo(user);
        BillingCache.getInstance().setLogin(true);
        BillingHelper.getInstance().postCurrentLogin();
        Flow.idle(100);
        assertEquals(View.GONE, settings.findViewById(R.id.rlLoginWx).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rlLogoutAccount).getVisibility());
        assertEquals("Lin", ((TextView) settings.findViewById(R.id.tv_user_name)).getText().toString());

        // The throttle wait comes before the logout tap, so the tap is not dropped after the taps
        // that came just before.
        MainActivityTest.pastThrottle();
        Flow.click(settings.findViewById(R.id.rlLogoutAccount));
        Dialog logoff = ShadowDialog.getLatestDialog();
        // The first yes must leave the user logged in and the dialog open. Only the second yes
        // logs off, closes the dialog and restores the logged-out rows.
        Flow.click(logoff.findViewById(app.res.ViewIds.btn_yes));
        assertTrue(BillingHelper.getInstance().isLoggedIn());
        assertTrue(logoff.isShowing());
        Flow.click(logoff.findViewById(app.res.ViewIds.btn_yes));

        assertFalse(BillingHelper.getInstance().isLoggedIn());
        assertFalse(logoff.isShowing());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rlLoginWx).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.rlLogoutAccount).getVisibility());
        assertEquals(settings.getString(R.string.cn_wx_unlogin),
                ((TextView) settings.findViewById(R.id.tv_user_name)).getText().toString());
    }

    /**
     * Builds a VIP state with isVip set and the given expiry in milliseconds. The VIP status test
     * expects an expiry of 0 to show as one-time VIP.
     */
    private static VipState vip(long expiredTime) {
        VipState state = new VipState();
        state.isVip = true;
        state.expiredTime = expiredTime;
        return state;
    }
}
