/*
 * Forwards album code to ThreadUtils to run work on the UI thread, optionally after a delay in
 * milliseconds, or in the background.
 */
package com.prilaren.album.util;

import com.calvinia.muscle.editor.util.ThreadUtils;

public class ThreadHelper {

    public static void runOnUIThread(Runnable runnable) {
        ThreadUtils.runOnUiThread(runnable);
    }

    public static void runOnUIThread(Runnable runnable, long delayMs) {
        ThreadUtils.runOnUiThreadDelayed(runnable, delayMs);
    }

    public static void runBackground(Runnable runnable) {
        ThreadUtils.runBackground(runnable);
    }
}
