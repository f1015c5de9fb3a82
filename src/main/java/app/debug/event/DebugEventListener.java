/*
 * Receives tracked debug event names, optionally tagged with a version.
 */
package app.debug.event;

public interface DebugEventListener {

    void onVersionEvent(String event, String version);
    void onEvent(String event);

}
