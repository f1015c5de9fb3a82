/*
 * Contract for a detector that is fed RGBA frames with microsecond times and is asked about
 * readiness and per-time results.
 */
package com.calvinia.muscle.editor.landmark.tracking.frame;

import java.util.Set;

/**
 * 逐帧检测器：按帧输入 RGBA 数据
 */
public interface FrameDetector {
    boolean isReady(Set<Long> requiredTimes);

    void feedFrame(byte[] rgba, int w, int h, long timeUs);

    boolean hasFrameAt(long timeUs);

    void setCurrentTime(long timeUs);
}
