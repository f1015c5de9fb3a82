/*
 * Callbacks an export reports through: start, failure, pause, stop, completion and progress
 * timestamps.
 */
package com.calvinia.muscle.editor.encode;

public interface ExportListener {

    void onStarted();

    void onFinished(boolean success);

    void onFailed();

    void onPaused();

    void onStopped();

    void onProgress(long currentTimeStamp, long startTime, long endTime, long duration);

}
