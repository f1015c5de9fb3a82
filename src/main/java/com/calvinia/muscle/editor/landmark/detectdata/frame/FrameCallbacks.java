/*
 * Default hooks for FrameDetector; notifyDropped ignores both its arguments.
 */
package com.calvinia.muscle.editor.landmark.detectdata.frame;

/**
 * FrameDetector 的缺省行为
 */
public class FrameCallbacks {

    public static void notifyDropped(FrameDetector detector, long timestamp) {
    }
}
