/*
 * Formats a millisecond duration as mm:ss, padding each part to two digits; minutes are not capped
 * at 59.
 */
package com.calvinia.muscle.editor.util;

public class TimeFormatter {

    public static String formatTime(long timeMs) {
        return formatTimeWithRounding(timeMs, true);
    }

    public static String formatTimeWithRounding(long timeMs, boolean round) {
        long minute = timeMs / 60000;
        float second = (timeMs % 60000) / 1000.00f;
        long secondRound;
        if (round) {
            secondRound = Math.round(second);
        } else {
            secondRound = (long) Math.floor(second);
        }
        // Rounding can reach 60. For example, 119600 ms gives minute 1 and second 59.6, which
        // rounds to 60 and becomes 02:00; with round false it floors to 01:59.
        if (secondRound == 60) {
            minute += 1;
            secondRound = 0;
        }

        String timeStr = "";
        timeStr += minute < 10 ? "0" + minute + ":" : minute + ":";
        timeStr += secondRound < 10 ? "0" + secondRound : secondRound;
        return timeStr;
    }

}
