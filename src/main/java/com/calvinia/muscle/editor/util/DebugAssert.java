/*
 * Debug-only checks. When App.isDebugBuild is true, a false condition or a reported exception
 * becomes an IllegalStateException; in other builds every method returns quietly.
 */
package com.calvinia.muscle.editor.util;

import com.calvinia.muscle.editor.App;

public class DebugAssert {

    public static void checkCondition(boolean condition) {
        checkConditionWithMessage(condition, "");
    }

    public static void checkConditionWithMessage(boolean condition, Object errorMsg) {
        if (App.isDebugBuild) {
            if (!condition) {
                throw new IllegalStateException(String.valueOf(errorMsg));
            }
        }
    }

    public static void reportInDebug(Throwable ex) {
        if (App.isDebugBuild) {
            ex.printStackTrace();
            // Passing ex as the cause keeps its stack trace in the thrown exception.
            throw new IllegalStateException("【Exception!!!】", ex);
        }
    }

}
