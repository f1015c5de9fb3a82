/*
 * Keeps event recording behind a static enabled flag. Enabling the flag starts the record manager,
 * and each log call is passed on only while the flag is on.
 */
package app.debug.event.core;

public class DebugAnalytics {

    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        DebugAnalytics.enabled = enabled;
        if (DebugAnalytics.enabled) {
            DebugRecordManager.getInstance().start();
        }
    }

    public static void logEvent(String event) {
        if (!enabled) {
            return;
        }
        // Events with no version are filed by the manager under the fixed label old_version.
        DebugRecordManager.getInstance().recordOldVersionEvent(event);
    }

    public static void logVersionEvent(String event, String version) {
        if (!enabled) {
            return;
        }
        DebugRecordManager.getInstance().recordEvent(event, version);
    }

}
