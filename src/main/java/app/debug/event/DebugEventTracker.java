/*
 * Static entry point that cleans up an event name, passes it to DebugAnalytics and then to the
 * registered listener. Until a listener is set, events are dropped before they reach analytics.
 */
package app.debug.event;

import app.debug.event.core.DebugAnalytics;

public class DebugEventTracker {
    /**
     * Only one listener is held; a later setListener replaces it, and null turns tracking off.
     */
    private static DebugEventListener listener;

    public static void setListener(DebugEventListener l) {
        listener = l;
    }

    public static void logEvent(String event) {
        if (listener == null) {
            return;
        }
        event = sanitizeName(event);
        DebugAnalytics.logEvent(event);
        listener.onEvent(event);
    }

    public static void logVersionEvent(String event, String version) {
        if (listener == null) {
            return;
        }
        event = sanitizeName(event);
        DebugAnalytics.logVersionEvent(event, version);
        listener.onEvent(event);
    }

    /**
     * Trims, then turns spaces, apostrophes, ampersands and hyphens into underscores, e.g. "
     * Add-To Cart " becomes "Add_To_Cart"; a null name throws.
     */
    public static String sanitizeName(String name) {
        return name.trim()
                .replaceAll(" ", "_")
                .replaceAll("'", "_")
                .replaceAll("&", "_")
                .replaceAll("-", "_");
    }
}
