/*
 * Called by CdnManager when its switcher gives up on all hosts.
 */
package app.cdn;

public interface ExhaustedCallback {
    void onExhausted();
}
