/*
 * Throttles frames with static timestamps. isTooSoon and isFrameTooSoon share lastFrameTime, while
 * isAltFrameTooSoon keeps its own. Each records the current time only when it lets a frame
 * through.
 */
package com.calvinia.muscle.editor.util;

import com.calvinia.muscle.editor.manager.CpuLevelChecker;

/**
 * Class used to throttle a stream in order to achieve a fixed frame rate.
 */
public class FrameRateLimiter {

    // According to the target device tier, set the frame rate
    private static long frameDelay = -1;
    /**
     * Starts at 0, so the first check after startup passes.
     */
    private static long lastFrameTime;
    private static long lastAltFrameTime;

    public static long getFrameDelay() {
        if (frameDelay == -1) {
            // Computed once, on the first call: 25 ms allows 40 fps, and 41 ms allows about 24
            // fps.
            frameDelay = CpuLevelChecker.isHighLevel() ? 25 : 41;
        }
        return frameDelay;
    }

    public static synchronized boolean isTooSoon(long intervalMs) {
        long c = System.currentTimeMillis();
        if (c - lastFrameTime < intervalMs) {
            return true;
        }
        lastFrameTime = c;
        return false;
    }

    public static synchronized boolean isFrameTooSoon() {
        long c = System.currentTimeMillis();
        if (c - lastFrameTime < 41) {
            return true;
        }
        lastFrameTime = c;
        return false;
    }

    public static synchronized boolean isAltFrameTooSoon() {
        long c = System.currentTimeMillis();
        if (c - lastAltFrameTime < 41) {
            return true;
        }
        lastAltFrameTime = c;
        return false;
    }

    private static int toggleA;

    /**
     * Flips between 1 and 0, so it returns true on every second call, starting with the second.
     */
    public static boolean alternateA() {
        toggleA++;
        toggleA %= 2;
        return toggleA == 0;
    }

    private static int toggleB;

    public static boolean alternateB() {
        toggleB++;
        toggleB %= 2;
        return toggleB == 0;
    }

}
