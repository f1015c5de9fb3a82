/*
 * Formats a media duration given in milliseconds as a clock string for display.
 */
package com.prilaren.album.util;

import java.util.Locale;

public class AlbumTimeUtil {

    // "mm:ss", or "h:mm:ss" from one hour on
    public static String parseDurationMS(long durationMs) {
        // Rounds to the nearest second and clamps negatives to zero: 3,725,400 ms becomes 3725 s,
        // that is 1 h 2 min 5 s, shown as "1:02:05".
        long seconds = Math.max(0, Math.round(durationMs / 1000f));
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
