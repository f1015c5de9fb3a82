/*
 * Contract for a detector that works frame by frame, caches results per timestamp and is told
 * about dropped frames.
 */
package com.calvinia.muscle.editor.landmark.detectdata.frame;

import java.util.Set;

/**
 * 带缓存的逐帧检测器
 */
public interface FrameDetector {
    boolean checkCache(Set<Long> keys);

    void detect(byte[] data, int w, int h, long timestamp);

    boolean isCached(long timestamp);

    void onFrameDropped(long timestamp);
}
