/*
 * Forwards analytics events to DebugAnalytics and to a listener installed through setListener;
 * every logging method returns at once while no listener is set. Names are sanitized by trimming
 * and turning spaces, apostrophes, ampersands and hyphens into underscores. logEvent, logValue and
 * logPair also log a second time, through logValue, when the name is longer than four characters
 * and starts with "v_" or "p_", using the name with that prefix stripped.
 */
package com.calvinia.muscle.editor.manager;

import android.text.TextUtils;

import app.debug.event.DebugEventListener;
import app.debug.event.core.DebugAnalytics;

public class EventLogger {

    private static DebugEventListener listener;

    public static void setListener(DebugEventListener listener) {
        EventLogger.listener = listener;
    }

    public static void logTotal(String paramName) {
        if (listener == null || TextUtils.isEmpty(paramName)) {
            return;
        }
        paramName = sanitizeName(paramName);
        DebugAnalytics.logEvent(paramName);
        // The listener receives the sanitized name under a fixed total tag rather than a
        // caller-given version.
        listener.onVersionEvent("manlook_android_total", paramName);
    }

    public static void logEvent(String version, String paramName, String value) {
        if (listener == null || TextUtils.isEmpty(paramName) || TextUtils.isEmpty(value)) {
            return;
        }
        try {
            // Example: "v_share" (length 7) also logs "share" with the same value, but "v_ab"
            // (length 4) does not. Exceptions from that extra call are swallowed so the main event
            // is still logged.
            if (paramName != null && paramName.length() > 4 &&
                    ("v_".equals(paramName.substring(0, 2)) || "p_".equals(paramName.substring(0, 2)))) {
                logValue(paramName.substring(2), value);
            }
        } catch (Exception e) {
        }
        final String name = sanitizeName(paramName);
        DebugAnalytics.logVersionEvent(name, value);
        // DebugAnalytics gets the sanitized name, but the listener gets the raw paramName.
        listener.onVersionEvent(version, paramName);
    }

    public static void log(String version, String paramName, String value) {
        logEvent(version, paramName, value);
    }

    public static void logEvent3(String version, String paramName, String value) {
        logEvent(version, paramName, value);
    }

    public static void logValue(String paramName, String value) {
        if (listener == null || TextUtils.isEmpty(paramName) || TextUtils.isEmpty(value)) {
            return;
        }
        try {
            if (paramName != null && paramName.length() > 4 &&
                    ("v_".equals(paramName.substring(0, 2)) || "p_".equals(paramName.substring(0, 2)))) {
                // Recursion strips one prefix per level, so "p_v_save" logs "save", then "v_save",
                // then "p_v_save".
                logValue(paramName.substring(2), value);
            }
        } catch (Exception e) {
        }
        final String name = sanitizeName(paramName);
        DebugAnalytics.logVersionEvent(name, value);
        listener.onVersionEvent("manlook_android_total", paramName);
    }

    public static void logPair(String paramPrefix, String paramName, String value) {
        if (listener == null || TextUtils.isEmpty(paramPrefix) || TextUtils.isEmpty(paramName) || TextUtils.isEmpty(value)) {
            return;
        }
        try {
            if (paramName != null && paramName.length() > 4 &&
                    ("v_".equals(paramName.substring(0, 2)) || "p_".equals(paramName.substring(0, 2)))) {
                logValue(paramName.substring(2), value);
            }
        } catch (Exception e) {
        }
        paramName = sanitizeName(paramName);
        paramPrefix = sanitizeName(paramPrefix);
        DebugAnalytics.logVersionEvent(paramName, value);
        listener.onVersionEvent(paramPrefix, paramName);
    }

    public static String sanitizeName(String paramName) {
        // Example: " Bob's A-B " becomes "Bob_s_A_B". Trimming runs first, so edge spaces are
        // dropped rather than replaced. Callers rule out null with isEmpty checks before calling
        // this.
        return paramName.trim().replaceAll(" ", "_").replaceAll("'", "_").replaceAll("&", "_").replaceAll("-", "_");
    }

}
