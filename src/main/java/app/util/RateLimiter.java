/*
 * Throttles actions: it returns true and restarts the window only when more than time milliseconds
 * have passed since the last true result.
 */
package app.util;

public class RateLimiter {
    private static long lastTime;

    public static boolean isIntervalElapsed(long time) {
        long now = System.currentTimeMillis();
        if (Math.abs(now - lastTime) > time) {
            lastTime = now;
            return true;
        }
        return false;
    }

}
