/*
 * Checks the hidden debug menu trigger on the home screen. In a release set-up the view is not
 * visible and has no click listener. After enabling and binding it, five taps open the menu, whose
 * crash entry opens a browser listing a crash thrown earlier on a worker thread; resolving that
 * crash empties the list.
 */
package app.debug.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvinia.muscle.editor.BillingServer;
import com.calvinia.muscle.editor.CdnServer;
import com.calvinia.muscle.editor.Flow;
import com.calvinia.muscle.editor.activity.MainActivity;
import com.calvinia.muscle.editor.cn.R;
import com.prilaren.crash.acitivity.CrashBrowseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class DebugMenuTriggerTest {

    private MockWebServer cdn;
    private BillingServer billing;

    @Before
    public void startServers() throws Exception {
        cdn = CdnServer.start();
        billing = BillingServer.start();
    }

    @After
    public void stopServers() throws Exception {
        // Puts the static enabled flag back to release, since one test turns it on.
        DebugMenuTrigger.init(false, RuntimeEnvironment.getApplication());
        cdn.shutdown();
        billing.server.shutdown();
    }

    private static void tapQuickly(View view, int times) {
        for (int i = 0; i < times; i++) {
            // performClick returns true only when a listener handled the tap, so each tap also
            // proves the trigger is bound.
            assertTrue(view.performClick());
            Flow.idle(100);
        }
    }

    @Test
    public void releaseBuildKeepsTheDebugMenuClosed() {
        MainActivity home = Flow.home();

        View trigger = home.findViewById(R.id.tvDebugBtn);
        assertNotEquals(View.VISIBLE, trigger.getVisibility());
        assertFalse(DebugMenuTrigger.isEnabled());
        assertFalse(trigger.hasOnClickListeners());
    }

    @Test
    public void debugBuildMenuOpensTheCrashBrowserWithAWorkerThreadCrash() throws Exception {
        MainActivity home = Flow.home();
        // what App and MainActivity do in a debug build
        DebugMenuTrigger.init(true, RuntimeEnvironment.getApplication());
        View trigger = home.findViewById(R.id.tvDebugBtn);
        DebugMenuTrigger.bindTrigger(trigger);
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        worker.start();
        // Joining makes the crash complete before the menu is opened.
        worker.join();

        // Four taps are not enough; the fifth opens the menu.
        tapQuickly(trigger, 4);
        assertFalse(ShadowDialog.getLatestDialog() instanceof DebugMenuDialog);
        tapQuickly(trigger, 1);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof DebugMenuDialog && menu.isShowing());
        Flow.click(menu.findViewById(R.id.tv_crash_debug));

        CrashBrowseActivity browser = (CrashBrowseActivity) Flow.next(home);
        RecyclerView list = browser.findViewById(R.id.rv_list);
        // The list fills asynchronously, so wait for the single crash entry.
        Flow.await(() -> list.getAdapter().getItemCount() == 1);
        // Lets the RecyclerView lay out so child 0 exists.
        Flow.idle(100);
        TextView name = list.getChildAt(0).findViewById(R.id.tv_exception_name);
        assertTrue(name.getText().toString().contains("IllegalStateException"));
        // Opening the browser dismissed the menu.
        assertFalse(menu.isShowing());

        // Marking the crash resolved is expected to remove it, leaving the list empty.
        Flow.click(browser.findViewById(R.id.tv_resolved));
        Flow.await(() -> list.getAdapter().getItemCount() == 0);
    }
}
