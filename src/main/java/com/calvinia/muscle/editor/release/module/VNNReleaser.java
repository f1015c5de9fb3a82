/*
 * Destroys a VNNHelper at most once per instance, passing the fixed value 10001 to destroyVNN;
 * when no helper is held, release only sets the flag.
 */
package com.calvinia.muscle.editor.release.module;

import com.calvinia.muscle.editor.detect.vnn.VNNHelper;

/**
 * 释放VNNHelper
 */
public class VNNReleaser {

    private VNNHelper vnnHelper;
    private volatile boolean destroyed = false;

    /**
     * Synchronized, and it clears the reference after destroying; exceptions are printed and
     * ignored.
     */
    private synchronized void destroyVNNHelper() {
        try {
            if (vnnHelper != null) {
                vnnHelper.destroyVNN(10001);
                vnnHelper = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        if (destroyed) {
            return;
        }
        destroyed = true;

        destroyVNNHelper();
    }
}
