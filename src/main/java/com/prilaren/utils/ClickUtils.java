/*
 * Debounces clicks globally: canClick accepts at most one click per 500 ms, shared by all callers
 * through one static timestamp.
 */
package com.prilaren.utils;

public class ClickUtils {

    private static final long MIN_INTERVAL = 500;
    private static long lastClickTime;

    public static boolean canClick() {
        long now = System.currentTimeMillis();
        // A rejected click does not reset the timestamp, so the window counts from the last
        // accepted click.
        if (now - lastClickTime < MIN_INTERVAL) {
            return false;
        }
        lastClickTime = now;
        return true;
    }
}
