/*
 * Drives the AI muscle result page through a paid-feature check with a new AiServer and home
 * screen for each test. The single test writes three gray JPEGs to the cache dir as the photo,
 * mask and result, and starts the page from home. It waits for the page to finish loading, then
 * checks three things in order. The Pro button opens billing, Save shows the pay popup instead of
 * leaving, and after the popup is closed with back, Edit opens the mask editor with the same
 * input. Throttle waits come before each later tap, so the taps must keep this order.
 */
package com.calvinia.muscle.aimuscle.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calvinia.muscle.aimuscle.AiServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.BillingActivity;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.cn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import ai.processor.ProcessInput;

@RunWith(RobolectricTestRunner.class)
public class AIMuscleImageEditActivityTest {

    /**
     * A new server for each test, shut down in tearDown, so a test can rely on it until its last
     * line.
     */
    private AiServer ai;
    /**
     * The home activity that the page under test is started from; Flow.next(home) picks up the
     * activity home launched.
     */
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        ai = AiServer.start();
        home = Flow.home();
    }

    @After
    public void tearDown() throws Exception {
        ai.shutdown();
    }

    /**
     * Writes a 600x800 gray ARGB bitmap as a quality-90 JPEG under the given name in the app cache
     * dir and returns its path; calling it again with the same name overwrites the file.
     */
    private static String jpeg(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    @Test
    public void unpaidResultPageOffersProAndPayPopupOnSaveAndReopensTheMaskEditor() throws Exception {
        // name holds the photo and path holds the mask; the third file passed to start below is
        // the finished result shown on the page.
        ProcessInput input = new ProcessInput();
        input.name = jpeg("photo.jpg");
        input.path = jpeg("mask.jpg");
        AIMuscleImageEditActivity.start(home, input, jpeg("result.jpg"));
        Activity result = Flow.next(home);
        // a user waits for the loading overlay over the page to go once the photo is drawn
        ViewGroup decor = (ViewGroup) result.getWindow().getDecorView();
        // The page's own content is the decor's only child once the overlay has been removed, so a
        // count of 1 means loading is over.
        Flow.await(() -> decor.getChildCount() == 1);

        View vip = result.findViewById(R.id.ivBtnVip);
        assertEquals(View.VISIBLE, vip.getVisibility());
        Flow.click(vip);
        Intent billing = shadowOf(result).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        // The Pro button must pass entry type 16 to billing; the default of 0 makes a missing
        // extra fail the check.
        assertEquals(16, billing.getIntExtra("enterType", 0));

        // Lets the click throttle lapse after the Pro tap, so the Save tap is not dropped as a
        // repeat.
        AiServer.pastThrottle();
        Flow.click(result.findViewById(R.id.ivBtnSave));
        assertNotNull(AiServer.findText(result, result.getString(R.string.start_continue)));
        // An unpaid save only shows the popup; no activity may start.
        assertNull(shadowOf(result).getNextStartedActivity());

        // the pay popup covers the page until the user closes it with the back key
        View window = result.getWindow().getDecorView();
        // Back is sent as a down then up pair, the full key press a window sees from a real key.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Gives the popup 300 ms to dismiss before the check that its text is gone.
        Flow.idle(300);
        assertNull(AiServer.findText(result, result.getString(R.string.start_continue)));
        AiServer.pastThrottle();
        Flow.click(result.findViewById(R.id.ivBtnEdit));
        Intent mask = shadowOf(result).getNextStartedActivity();
        assertEquals(AIMuscleMaskEditActivity.class.getName(), mask.getComponent().getClassName());
        // The mask editor must get the same photo path that the result page was started with.
        assertEquals(input.name, ((ProcessInput) mask.getParcelableExtra("editMedia")).name);
    }
}
