/*
 * Robolectric tests that drive the home screen through its buttons, banners, launch options and
 * VIP state, and then check the permission requests, dialogs and started intents that follow. One
 * mock web server is started for the whole class, and the static WxPayApi.baseUrl is pointed at it
 * before any activity opens. Each test decides whether storage is granted before or after
 * Flow.home() creates the screen. Tests that tap a second time first call pastThrottle(), because
 * a tap inside the throttle window is ignored. VIP tests wait for VipManager to join the event bus
 * before they post VipUpdateEvents.
 */
package com.calvinia.muscle.editor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.bean.FeatureIntent;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.ConfirmDialog2;
import com.calvinia.muscle.editor.dialog.TipDialog;
import com.calvinia.muscle.editor.manager.VipManager;
import com.prilaren.wxpay.billing.bean.VipState;
import com.prilaren.wxpay.billing.event.VipUpdateEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dorratra.EventBusProvider;
import app.vip.WxPayApi;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The order matters: assertArrayEquals compares this array element by element with the
     * requested permissions, so write must come before read.
     */
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Shared by every test in the class; it is started once in startCdn and shut down once in
     * stopCdn.
     */
    private static MockWebServer cdn;

    @BeforeClass
    public static void startCdn() throws Exception {
        cdn = CdnServer.start();
        // The base URL is static and is set before any test runs, so every activity created later
        // uses the mock server's /pay/ path.
        WxPayApi.baseUrl = cdn.url("/pay/").toString();
    }

    @AfterClass
    public static void stopCdn() throws Exception {
        cdn.shutdown();
    }

    private static void grantStorage() {
        // The grant is made at application level, so the activity's later permission checks see
        // both permissions as held; call it before Flow.home() when a test expects no request at
        // all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    /** The home buttons ignore taps within 500 ms (wall clock) of the last one, as a user's taps are apart. */
    static void pastThrottle() {
        // The loop checks the wall clock rather than trusting one sleep, so even an early wakeup
        // returns no sooner than 450 ms after entry; five 90 ms sleeps are enough.
        long end = System.currentTimeMillis() + 450;
        try {
            while (System.currentTimeMillis() < end) {
                Thread.sleep(90);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the runner can still see it; the wait then ends
            // early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns null when the intent has no featureIntent extra, which is what the add-video case
     * expects.
     */
    private static FeatureIntent featureOf(Intent intent) {
        return intent.getParcelableExtra("featureIntent");
    }

    /** VipManager joins the billing events on the app's start-up thread. */
    public static void awaitVipManager() {
        // Polls until the VipManager singleton is registered; an event posted before that would
        // not reach it, and the pro button would not change.
        Flow.await(() -> EventBusProvider.getEventBus().isRegistered(VipManager.getInstance()));
    }

    /**
     * Activity.requestPermissions starts an intent with this action, so the first started intent
     * must be that request and nothing may follow it; this proves the album did not open before
     * the user answered.
     */
    private static void assertRequestOnly(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bodyButtonAsksForStorageThenOpensAlbumForBody() {
        MainActivity home = Flow.home();

        // Storage is not granted here, so the tap must ask for both permissions and show a
        // TipDialog while the request is pending.
        Flow.click(home.findViewById(R.id.rlBtnEnhanceBody));

        assertArrayEquals(STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof TipDialog && tip.isShowing());
        assertRequestOnly(home);

        grantStorage();
        // Waits out the tap throttle before delivering the result, because the album launch that
        // follows the grant is expected to go through.
        pastThrottle();
        // Passes back the request code the activity used itself, so its handler treats the result
        // as its own request.
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Flow.idle(300);

        assertFalse(tip.isShowing());
        Intent album = shadowOf(home).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        // menuId 1 marks the body feature; the face button gives 2.
        assertEquals(1, featureOf(album).menuId);
        assertTrue(album.hasExtra("albumConfig"));
    }

    @Test
    public void deniedStorageOffersTheAppSettings() {
        MainActivity home = Flow.home();
        Flow.click(home.findViewById(R.id.rlBtnRetouchSelfie));
        assertRequestOnly(home);

        // Both permissions are denied, so the app-settings dialog should appear and nothing should
        // be started.
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Flow.idle(300);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog2 && dialog.isShowing());
        assertEquals(home.getString(R.string.access_deny_pop),
                ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        assertNull(shadowOf(home).getNextStartedActivity());

        Flow.click(dialog.findViewById(R.id.tvBtnOk));

        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's own package, for example "package:" followed by
        // getPackageName().
        assertEquals("package:" + home.getPackageName(), settings.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void grantedStorageOpensAlbumAtOnceForAddAndFace() {
        // Granting before the screen is created lets both taps open the album without any request.
        grantStorage();
        MainActivity home = Flow.home();

        pastThrottle();
        Flow.click(home.findViewById(R.id.rlBtnImportVideo));
        Intent add = shadowOf(home).getNextStartedActivity();
        // Without this wait the second tap would fall inside the throttle window and start
        // nothing.
        pastThrottle();
        Flow.click(home.findViewById(R.id.rlBtnRetouchSelfie));
        Intent face = shadowOf(home).getNextStartedActivity();

        // A null here proves no permission request was made by either tap.
        assertNull(shadowOf(home).getLastRequestedPermission());
        assertEquals(AlbumActivity.class.getName(), add.getComponent().getClassName());
        assertNull(featureOf(add));
        assertEquals(AlbumActivity.class.getName(), face.getComponent().getClassName());
        assertEquals(2, featureOf(face).menuId);
    }

    @Test
    public void storageIgnoredByAppOpsCountsAsNotGranted() {
        grantStorage();
        MainActivity home = Flow.home();
        AppOpsManager appOps = (AppOpsManager) home.getSystemService(Context.APP_OPS_SERVICE);
        // The runtime permission stays granted, but the app op is set to ignored, so the button
        // must treat storage as not granted and ask again.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE, Process.myUid(), home.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        pastThrottle();

        Flow.click(home.findViewById(R.id.rlBtnImportVideo));

        assertArrayEquals(STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        assertRequestOnly(home);
    }

    @Test
    public void proAndSettingsButtonsOpenTheirScreensAndAReleaseBuildHasNoDebugMenu() {
        MainActivity home = Flow.home();
        // The debug button must be both gone and without a click listener, so it cannot be
        // triggered even if it were shown.
        assertEquals(View.GONE, home.findViewById(R.id.tvDebugBtn).getVisibility());
        assertFalse(home.findViewById(R.id.tvDebugBtn).hasOnClickListeners());

        Flow.click(home.findViewById(R.id.ivBtnPro));
        // The billing intent is taken from the queue before the settings tap, so Flow.next then
        // reaches the settings screen.
        Intent billing = shadowOf(home).getNextStartedActivity();
        Flow.click(home.findViewById(R.id.ivBtnSetting));

        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        // enterType 2 is the value the home pro button sends; the result screen's watermark button
        // sends 10.
        assertEquals(2, billing.getIntExtra("enterType", -1));
        assertTrue(Flow.next(home) instanceof SettingActivity);
    }

    @Test
    public void launchOptionsOpenAlbumOrBilling() {
        grantStorage();
        MainActivity home = Flow.home();

        MainActivity.startWithOption(home, 1);
        Intent option = shadowOf(home).getNextStartedActivity();
        // This is an exact comparison, so startWithOption must set CLEAR_TOP and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, option.getFlags());
        // Delivers the option intent to the home screen; option 1 opens the album at once because
        // storage was granted first.
        Flow.start(option);
        Intent album = shadowOf(home).getNextStartedActivity();
        MainActivity.startWithOption(home, 2);
        Flow.next(home);
        Intent billing = shadowOf(home).getNextStartedActivity();

        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
    }

    private static ImageView bannerPicture(MainActivity home) {
        // The first child of displayView is taken to be the ViewPager2, and child 0 of that is its
        // internal RecyclerView.
        ViewPager2 pager = (ViewPager2) ((ViewGroup) home.findViewById(R.id.displayView)).getChildAt(0);
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        // The view holder exists only for a page that has been laid out; if the current page is
        // not bound, this throws a NullPointerException.
        return (ImageView) ((ViewGroup) pages.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView).getChildAt(0);
    }

    private static void assertShown(ImageView picture) {
        // Waits until the picture has a drawable, then requires it to be visible with no animation
        // still running.
        Flow.await(() -> picture.getDrawable() != null);
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertTrue(picture.getAnimation() == null || picture.getAnimation().hasEnded());
    }

    @Test
    public void homeBannersShowTheirPicturesAndPageThrough() {
        MainActivity home = Flow.home();
        ViewPager2 pager = (ViewPager2) ((ViewGroup) home.findViewById(R.id.displayView)).getChildAt(0);
        int first = pager.getCurrentItem();
        assertShown(bannerPicture(home));

        // Runs 3600 ms in total and then expects exactly one page turn, so the pager must advance
        // once in that time, not zero or two times.
        Flow.idle(2800 + 800);

        assertEquals(first + 1, pager.getCurrentItem());
        assertShown(bannerPicture(home));
    }

    @Test
    public void bannerClickOpensItsFeature() {
        grantStorage();
        MainActivity home = Flow.home();
        pastThrottle();
        // Takes the first laid-out page view, which is not necessarily the current item, and taps
        // it after the throttle with storage granted.
        View banner = ((androidx.recyclerview.widget.RecyclerView) ((androidx.viewpager2.widget.ViewPager2)
                ((android.view.ViewGroup) home.findViewById(R.id.displayView)).getChildAt(0)).getChildAt(0)).getChildAt(0);

        Flow.click(banner);

        Intent album = shadowOf(home).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(1, featureOf(album).menuId);
    }

    @Test
    public void proButtonHidesForAnEffectiveVipOnly() {
        MainActivity home = Flow.home();
        awaitVipManager();
        View pro = home.findViewById(R.id.ivBtnPro);
        VipState expired = new VipState();
        expired.isVip = true;
        // isVip alone is not enough: an expiry time one second in the past must leave the pro
        // button visible.
        expired.expiredTime = System.currentTimeMillis() - 1000;
        VipState active = new VipState();
        active.isVip = true;
        // 86400000 ms is 24 hours, so this state is still in force during the test.
        active.expiredTime = System.currentTimeMillis() + 86400000L;
        try {
            EventBusProvider.getEventBus().post(new VipUpdateEvent(0, expired));
            Flow.idle(100);
            assertEquals(View.VISIBLE, pro.getVisibility());

            EventBusProvider.getEventBus().post(new VipUpdateEvent(0, active));
            Flow.idle(100);
            assertEquals(View.INVISIBLE, pro.getVisibility());
        } finally {
            // Posts a null state in finally so a VIP state cannot leak into later tests; the final
            // assertion shows that null also counts as not VIP.
            EventBusProvider.getEventBus().post(new VipUpdateEvent(0, null));
            Flow.idle(100);
        }
        assertEquals(View.VISIBLE, pro.getVisibility());
    }
}
