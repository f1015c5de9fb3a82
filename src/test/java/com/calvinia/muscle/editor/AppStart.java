package com.calvinia.muscle.editor;

import android.app.Activity;
import android.app.Dialog;

import com.calvinia.muscle.editor.cn.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.MockWebServer;

/**
 * Starts the program as Android would: the manifest's Application, then its MAIN/LAUNCHER activity, taps through the
 * first-run screens with the app's own views and saves a PNG of each screen under target/screens.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static MockWebServer cdn;

    @BeforeClass
    public static void startServers() throws Exception {
        cdn = CdnServer.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        cdn.shutdown();
    }

    @Test
    public void start() throws Exception {
        Activity splash = Flow.launch();
        // On a first start the guide dialog is shown first and the consent dialog last, so both
        // are on screen together.
        Dialog guide = ShadowDialog.getShownDialogs().get(0);
        Dialog consent = ShadowDialog.getLatestDialog();
        Screens.save(guide, "01-guide");
        Screens.save(consent, "02-consent");
        // Ticks the point before tapping agree, in the same order Flow.home uses.
        Flow.click(consent.findViewById(R.id.ivTipsPoint));
        Flow.click(consent.findViewById(R.id.tvActive));
        // The number of guide pages comes from the app: tapping next continues until the splash
        // activity finishes.
        for (int page = 1; !splash.isFinishing(); page++) {
            Screens.save(guide, "03-guide-page-" + page);
            Flow.click(guide.findViewById(R.id.llBtnNext));
        }
        Screens.save(Flow.next(splash), "04-home");

        // a second start goes straight to the home screen
        Screens.save(Flow.next(Flow.launch()), "05-second-start-home");
        System.out.println("Screens saved under target/screens");
    }
}
