/*
 * Rate-limits calls with two independent static timestamps, one for the recently-called checks and
 * one for the elapsed checks. Each stores the time only when its check lets the call through.
 */
package com.calvinia.muscle.editor.util;

public class Throttle {

    private static long lastRecentTime;
    private static long lastElapsedTime;

    /** Reset the recent time. */
    public static void resetRecentTime() {
        // The next isRecentlyCalledWithin call then sees a gap equal to the current time plus one.
        lastRecentTime = -1;
    }

    /** A 100ms interval implicitly. */
    public static boolean isRecentlyCalled() {
        return isRecentlyCalledWithin(100);
    }

    /** A custom interval. */
    public static boolean isRecentlyCalledWithin(long intervalMs) {
        long c = System.currentTimeMillis();
        // Math.abs also counts a clock that moved backwards as a gap.
        if (Math.abs(c - lastRecentTime) < intervalMs) {
            return true;
        }
        lastRecentTime = c;
        return false;
    }

    /** A 100ms interval implicitly. */
    public static boolean isIntervalElapsed() {
        return isIntervalElapsedWithin(100);
    }

    /** A custom interval. */
    public static boolean isIntervalElapsedWithin(long intervalMs) {
        long c = System.currentTimeMillis();
        if (Math.abs(c - lastElapsedTime) > intervalMs) {
            lastElapsedTime = c;
            return true;
        }
        return false;
    }
}
