/*
 * Default hook for FrameDetector.setCurrentTime; the static version ignores both its arguments.
 */
package com.calvinia.muscle.editor.landmark.tracking.frame;

/**
 * FrameDetector 的缺省行为
 */
public class FrameCallbacks {

    public static void setCurrentTime(FrameDetector detector, long timeUs) {
    }
}
