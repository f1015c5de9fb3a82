/*
 * Runs work on the main thread: immediately when already there, otherwise by posting it to a
 * lazily created main-looper Handler, which runDelayed also uses for delayed posts.
 */
package app.vip;

import android.os.Handler;
import android.os.Looper;

public class MainThreadRunner {
    private static Handler handler;

    public static void runOnMainThread(Runnable runnable) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            runDelayed(runnable, 0L);
        }
    }

    public static void runDelayed(Runnable runnable, long delayMillis) {
        if (MainThreadRunner.handler == null) {
            MainThreadRunner.handler = new Handler(Looper.getMainLooper());
        }
        MainThreadRunner.handler.postDelayed(runnable, delayMillis);
    }
}
