/*
 * Callbacks a video player reports through: preparation result, readiness, playback start,
 * progress, stop and completion, rendered frames, decode errors and context shutdown.
 */
package com.calvinia.muscle.editor.video.player;

public interface EncodeConfig {
    void onPrepared(boolean success);

    void onPlayProgress(long timeUs, long sourceTimeUs, long endTimeUs, long rangeStartUs, long rangeEndUs);

    void onPlayStopped();

    void onPlayCompleted();

    void onDecodeError();

    void onReady();

    void onPlayStarted();

    void onContextShutdown();

    void onFrameRendered(long currUs, long startUs, long baseUs, long totalUs);
}
