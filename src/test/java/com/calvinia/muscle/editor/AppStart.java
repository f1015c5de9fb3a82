package com.calvinia.muscle.editor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.calvinia.muscle.editor.cn.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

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
        Activity splash = launch();
        Dialog guide = ShadowDialog.getShownDialogs().get(0);
        Dialog consent = ShadowDialog.getLatestDialog();
        Screens.save(guide, "01-guide");
        Screens.save(consent, "02-consent");
        consent.findViewById(R.id.ivTipsPoint).performClick();
        consent.findViewById(R.id.tvActive).performClick();
        idle(300);
        for (int page = 1; !splash.isFinishing(); page++) {
            Screens.save(guide, "03-guide-page-" + page);
            guide.findViewById(R.id.llBtnNext).performClick();
            idle(300);
        }
        Activity home = next(splash);
        Screens.save(home, "04-home");

        // a second start goes straight to the home screen
        Activity again = launch();
        Screens.save(next(again), "05-second-start-home");
        System.out.println("Screens saved under target/screens");
    }

    static Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = start(intent);
        idle(300);
        return activity;
    }

    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity activity = start(intent);
        idle(300);
        return activity;
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void idle(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
