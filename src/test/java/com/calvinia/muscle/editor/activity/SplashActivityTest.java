/*
 * Covers the splash start: the guide and consent on first start, consent kept for a later start,
 * refusing twice, and a second start that skips the guide. Flow.home runs a whole first start
 * through to the home screen, while Flow.launch starts only the splash screen. A MockWebServer
 * from CdnServer serves the class and is shut down after the last test.
 */
package com.calvinia.muscle.editor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.UserSettings;
import com.calvinia.muscle.editor.agreement.AgreementHelper;
import com.calvinia.muscle.editor.cn.R;
import com.calvinia.muscle.editor.dialog.SplashDialog;
import com.tencent.mmkv.MMKV;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static MockWebServer cdn;

    @BeforeClass
    public static void startCdn() throws Exception {
        cdn = CdnServer.start();
    }

    @AfterClass
    public static void stopCdn() throws Exception {
        cdn.shutdown();
    }

    @Test
    public void firstStartShowsGuideAndConsentThenReachesHome() {
        MainActivity home = Flow.home();

        assertTrue(UserSettings.isAgreePolicies());
        // The first start must have fetched something from the mock server, and it must leave
        // every listed home control present and visible.
        assertTrue(cdn.getRequestCount() > 0);
        for (int id : new int[]{R.id.displayView, R.id.rlBtnImportVideo, R.id.rlBtnEnhanceBody,
                R.id.rlBtnRetouchSelfie, R.id.ivBtnSetting, R.id.ivBtnPro}) {
            View view = home.findViewById(id);
            assertNotNull(view);
            assertEquals(View.VISIBLE, view.getVisibility());
        }
    }

    @Test
    public void consentIsKeptForTheNextStart() {
        Flow.home();
        // The agreement check reads through MMKV, so MMKV is initialised with the application
        // before the call.
        MMKV.initialize(RuntimeEnvironment.getApplication());
        AtomicBoolean initialised = new AtomicBoolean();

        // The callback must run before requestAgreement returns and pass true, because Flow.home
        // already stored consent. The AtomicBoolean carries the value out of the lambda.
        AgreementHelper.requestAgreement(agreed -> initialised.set(agreed));

        assertTrue(initialised.get());
    }

    @Test
    public void disagreeAsksAgainAndExitFinishes() {
        Activity splash = Flow.launch();
        // Declining once must show a second dialog instead of closing the app.
        Flow.click(ShadowDialog.getLatestDialog().findViewById(R.id.tvInactive));
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());

        // Declining the second dialog must finish the splash, store no consent and start no other
        // activity.
        Flow.click(again.findViewById(R.id.tvInactive));

        assertTrue(splash.isFinishing());
        assertFalse(UserSettings.isAgreePolicies());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void secondStartSkipsTheGuide() {
        Flow.home();
        // The dialog count after the first start, so the second launch can be shown to add none.
        int dialogs = ShadowDialog.getShownDialogs().size();

        Activity splash = Flow.launch();

        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getLatestDialog() instanceof SplashDialog && ShadowDialog.getLatestDialog().isShowing());
        // Without the guide, the splash goes straight on to MainActivity.
        assertTrue(Flow.next(splash) instanceof MainActivity);
    }
}
