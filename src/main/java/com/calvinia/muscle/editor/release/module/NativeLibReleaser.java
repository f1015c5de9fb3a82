/*
 * Releases the segment model held by SegmentManager the first time release is called on this
 * instance; later calls do nothing.
 */
package com.calvinia.muscle.editor.release.module;

import com.calvinia.muscle.editor.util.SegmentManager;

/**
 * 主动释放一些C++资源
 */
public class NativeLibReleaser {
    private volatile boolean released = false;

    public void release() {
        if (released) {
            return;
        }
        released = true;

        // 释放人像分割模型
        SegmentManager.releaseModelB();
    }
}
