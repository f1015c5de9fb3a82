/*
 * Opens the debug menu through a hidden gesture: bindTrigger makes a view count rapid taps, and
 * onShake shows the dialog when enough arrive in quick succession. init must run first, since
 * debugEnabled gates binding, counting, analytics and crash debugging. All state is static, and
 * the dialog and view are held only through weak references.
 */
package app.debug.menu;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import app.crash.CrashDebugger;
import app.debug.event.core.DebugAnalytics;

import java.lang.ref.WeakReference;

public class DebugMenuTrigger {

    /**
     * Time of the last counted tap, in epoch milliseconds.
     */
    private static long lastShakeTime = 0;

    private static int shakeCount = 0;

    private static WeakReference<Dialog> debugDialog;

    private static boolean debugEnabled = false;

    private static WeakReference<View> triggerView;

    public static boolean isEnabled() {
        return debugEnabled;
    }

    // opens the menu after five clicks, each within 500 ms of the previous one
    private static void onShake(Context context) {
        if (!debugEnabled) {
            return;
        }

        long now = System.currentTimeMillis();
        // A gap of more than 500 ms restarts the count, e.g. taps at 0, 300 and 900 ms give counts
        // 1, 2 and then 1 again.
        if (now - lastShakeTime > 500L) {
            shakeCount = 0;
        }
        lastShakeTime = now;
        shakeCount++;
        if (shakeCount < 5) {
            return;
        }
        // Reset before showing, so the next tap starts a new series.
        shakeCount = 0;
        showDialog(context);
    }

    /**
     * The same flag goes to all three parts. bindTrigger calls made before init enables debugging
     * are ignored, because the flag is checked at bind time.
     */
    public static void init(boolean debugEnabled, Application application) {
        DebugMenuTrigger.debugEnabled = debugEnabled;
        DebugAnalytics.setEnabled(debugEnabled);
        CrashDebugger.init(debugEnabled, application);
    }

    private static void showDialog(Context context) {
        if (context == null) {
            return;
        }
        // Contexts that are not a ContextThemeWrapper, such as the application context, are
        // ignored.
        if (!(context instanceof ContextThemeWrapper)) {
            return;
        }

        // Closes any menu already showing, so only one is on screen.
        dismissDialog();

        DebugMenuDialog menuDialog = new DebugMenuDialog(context);
        debugDialog = new WeakReference<>(menuDialog);
        // show can throw, e.g. when the activity owning the window is finishing; the error is
        // printed and the weak reference stays set.
        try {
            debugDialog.get().show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void bindTrigger(View view) {
        if (!debugEnabled) {
            return;
        }
        if (view == null) {
            return;
        }
        // Only the latest bound view is remembered. Because the listener reads triggerView at
        // click time, taps on any bound view use the newest view's context.
        triggerView = new WeakReference<>(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (triggerView == null || triggerView.get() == null) {
                    return;
                }
                onShake(triggerView.get().getContext());
            }
        });
    }

    /**
     * clear runs only if the dialog was showing; debugDialog is set to null either way.
     */
    private static void dismissDialog() {
        if (debugDialog != null && debugDialog.get() != null) {
            if (debugDialog.get().isShowing()) {
                debugDialog.get().dismiss();
                debugDialog.clear();
            }
        }
        debugDialog = null;
    }
}
