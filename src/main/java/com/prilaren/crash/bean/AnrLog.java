/*
 * Record of one ANR: the activity name plus a stack trace kept as strings, which can be compared
 * by content and joined for display.
 */
package com.prilaren.crash.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class AnrLog {

    public String activity;

    public List<String> stackTrace = new ArrayList<>();

    public AnrLog() {
    }

    public AnrLog(String activity, StackTraceElement[] stack) {
        this.activity = activity;
        if (stack != null) {
            for (StackTraceElement e : stack) {
                // Each frame becomes its string form; a null array leaves the list empty.
                stackTrace.add(String.valueOf(e));
            }
        }
    }

    public boolean equalsObj(AnrLog other) {
        // Matches on activity and the joined trace text; null values on both sides count as equal.
        return other != null && TextUtils.equals(activity, other.activity)
                && TextUtils.equals(getStackTraceContent(), other.getStackTraceContent());
    }

    public String getStackTraceContent() {
        return stackTrace == null ? "" : TextUtils.join("\n", stackTrace);
    }
}
