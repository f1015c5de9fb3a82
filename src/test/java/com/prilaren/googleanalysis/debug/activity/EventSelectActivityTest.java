/*
 * Robolectric tests of the debug event tools reached from MainActivity. openEventDebugger enables
 * DebugMenuTrigger, binds it to tvDebugBtn, taps it five times, and picks the event item in the
 * dialog that opens, giving an EventSelectActivity. The tests then check three things: a keyword
 * search finds an event logged by opening the billing page; recording through a FloatViewService
 * overlay opens EventBrowseActivity with the recorded events and can clear them; and the record
 * switch asks for overlay permission before it turns recording on. The CDN and billing servers are
 * started fresh for each test, and the trigger and recording flag are reset afterwards.
 */
package com.prilaren.googleanalysis.debug.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.BillingServer;
import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.BillingActivity;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.cn.R;
import com.prilaren.googleanalysis.debug.service.FloatViewService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import app.debug.event.core.DebugRecordManager;
import app.debug.menu.DebugMenuTrigger;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class EventSelectActivityTest {

    /**
     * Set in startServers and shut down in stopServers. The billing server is shut down through
     * its server field.
     */
    private MockWebServer cdn;
    private BillingServer billing;

    @Before
    public void startServers() throws Exception {
        cdn = CdnServer.start();
        billing = BillingServer.start();
    }

    @After
    public void stopServers() throws Exception {
        // Recording and the trigger live in static or singleton state that outlives the test.
        // Resetting them here keeps a test that turned recording on from leaking that state into
        // the next test.
        DebugRecordManager.getInstance().setRecording(false);
        DebugMenuTrigger.init(false, RuntimeEnvironment.getApplication());
        cdn.shutdown();
        billing.server.shutdown();
    }

    /** A debug build's home: App and MainActivity wire the trigger; five quick taps open the menu, then its event item. */
    private EventSelectActivity openEventDebugger(MainActivity home) {
        // The trigger is switched on before bindTrigger attaches it; stopServers switches it back
        // off with false.
        DebugMenuTrigger.init(true, RuntimeEnvironment.getApplication());
        View trigger = home.findViewById(R.id.tvDebugBtn);
        DebugMenuTrigger.bindTrigger(trigger);
        // Five clicks with 100 ms of idle time after each. The menu is then taken as the latest
        // dialog, so the taps must have shown it as a Dialog.
        for (int i = 0; i < 5; i++) {
            trigger.performClick();
            Flow.idle(100);
        }
        Dialog menu = ShadowDialog.getLatestDialog();
        Flow.click(menu.findViewById(R.id.tv_event_debug));
        // The cast fails the test unless clicking tv_event_debug started EventSelectActivity.
        return (EventSelectActivity) Flow.next(home);
    }

    @Test
    public void eventDebuggerFindsTheEventsTheAppLogged() {
        MainActivity home = Flow.home();
        EventSelectActivity debugger = openEventDebugger(home);
        // Opening the billing page from home and finishing it is the step that should log
        // paypage_homepage, which the search below looks for.
        Flow.click(home.findViewById(R.id.ivBtnPro));
        BillingActivity billingPage = (BillingActivity) Flow.next(home);
        billingPage.finish();

        ((EditText) debugger.findViewById(R.id.et_keyword)).setText("paypage_homepage");
        Flow.click(debugger.findViewById(R.id.btn_search));

        RecyclerView versions = debugger.findViewById(R.id.rv_versions);
        // The search answers asynchronously, so the test waits until the adapter holds exactly one
        // version.
        Flow.await(() -> versions.getAdapter().getItemCount() == 1);
        // A RecyclerView creates no child views until it is measured and laid out. It is given a
        // box 1080 pixels wide and at most 4000 high before getChildAt(0) is read.
        versions.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        versions.layout(0, 0, 1080, 4000);
        assertEquals("v1.0", ((TextView) versions.getChildAt(0).findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void recordingOverlayOpensTheBrowserOfRecordedEvents() {
        MainActivity home = Flow.home();
        EventSelectActivity debugger = openEventDebugger(home);
        // With overlay permission granted, the switch starts a service instead of opening
        // settings. That service's intent is resolved to check that it targets FloatViewService.
        ShadowSettings.setCanDrawOverlays(true);
        Flow.click(debugger.findViewById(R.id.view_debug_switch_state));
        Intent serviceIntent = shadowOf(debugger).getNextStartedService();
        assertEquals(FloatViewService.class.getName(),
                debugger.getPackageManager().resolveService(serviceIntent, 0).serviceInfo.name);
        // Robolectric only records startService calls, so the test builds and creates
        // FloatViewService itself from the same intent.
        FloatViewService service = Robolectric.buildService(FloatViewService.class, serviceIntent).create().get();
        Flow.click(home.findViewById(R.id.ivBtnPro));
        Flow.next(home).finish();

        // The overlay is picked out of the window manager's added views by its
        // TYPE_APPLICATION_OVERLAY type. If several views match, the last one is kept.
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        View overlay = null;
        for (View view : overlays) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlay = view;
            }
        }
        // A down at (10, 10) and an up 50 ms later make a tap. The activity the service starts in
        // response is launched through Flow.start.
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Activity browser = Flow.start(shadowOf(service).getNextStartedActivity());

        assertTrue(browser instanceof EventBrowseActivity);
        RecyclerView events = browser.findViewById(R.id.rv_events);
        // Only rows that are currently child views are searched, and found is ORed across them, so
        // the event may sit in any of those rows.
        Flow.await(() -> events.getAdapter().getItemCount() > 0);
        Flow.idle(100);
        boolean found = false;
        for (int i = 0; i < events.getChildCount(); i++) {
            found |= ((TextView) events.getChildAt(i).findViewById(R.id.tv_event)).getText().toString().contains("paypage_homepage");
        }
        assertTrue(found);

        // Clearing must empty the list. onDestroy is called by hand because the test, not the
        // system, created the service.
        Flow.click(browser.findViewById(R.id.btn_clear));
        Flow.await(() -> events.getAdapter().getItemCount() == 0);
        service.onDestroy();
    }

    @Test
    public void recordingSwitchAsksForTheOverlayPermissionFirst() {
        MainActivity home = Flow.home();
        EventSelectActivity debugger = openEventDebugger(home);
        View recordSwitch = debugger.findViewById(R.id.view_debug_switch_state);
        // With permission denied, the click must open the overlay-permission settings screen and
        // leave recording off.
        ShadowSettings.setCanDrawOverlays(false);

        Flow.click(recordSwitch);

        Intent asked = shadowOf(debugger).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertFalse(DebugRecordManager.getInstance().isRecording());

        // Once permission is granted, a second click on the same switch turns recording on and
        // marks the switch selected.
        ShadowSettings.setCanDrawOverlays(true);
        Flow.click(recordSwitch);

        assertTrue(DebugRecordManager.getInstance().isRecording());
        assertTrue(recordSwitch.isSelected());
    }
}
