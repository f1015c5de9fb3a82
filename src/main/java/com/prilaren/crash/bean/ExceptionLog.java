/*
 * Record of one exception: class name, message and stack frames as strings, compared by content
 * and joined into one display text.
 */
package com.prilaren.crash.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ExceptionLog {

    public String exceptionClass;

    public String message;

    public List<String> stackTrace = new ArrayList<>();

    public ExceptionLog() {
    }

    public ExceptionLog(String exceptionClass, String message, StackTraceElement[] stack) {
        this.exceptionClass = exceptionClass;
        this.message = message;
        if (stack != null) {
            for (StackTraceElement e : stack) {
                // A null stack leaves an empty list.
                stackTrace.add(String.valueOf(e));
            }
        }
    }

    public boolean equalsObj(ExceptionLog other) {
        // Content equality over class, message and trace; null values on both sides count as
        // equal.
        return other != null && TextUtils.equals(exceptionClass, other.exceptionClass)
                && TextUtils.equals(message, other.message)
                && TextUtils.equals(getStackTraceContent(), other.getStackTraceContent());
    }

    public String getStackTraceContent() {
        String trace = stackTrace == null ? "" : TextUtils.join("\n", stackTrace);
        // The message comes first when non-empty: message "boom" with frames a and b gives
        // "boom\na\nb"; with an empty or null message only "a\nb".
        return TextUtils.isEmpty(message) ? trace : message + "\n" + trace;
    }
}
