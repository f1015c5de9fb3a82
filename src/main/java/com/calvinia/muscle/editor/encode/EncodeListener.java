package com.calvinia.muscle.editor.encode;

/**
 * 时序：
 * open decoder
 * setup muxer
 * setup egl
 * setup renderer
 * start decoding
 */
public interface EncodeListener {

    void onStarted();

    /**
     * success carries the decoder's wasDecoding flag from onStop.
     */
    void onFinished(boolean success);

    void onFailed();

    void onPaused();

    void onStopped();

    void onProgress(long currentTimestamp, long decodeStartTime, long decodeEndTime, long duration);

}
