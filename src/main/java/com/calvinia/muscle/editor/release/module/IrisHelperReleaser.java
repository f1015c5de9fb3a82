/*
 * Disposes the shared IrisHelper at most once per instance; errors from the native call are
 * printed and swallowed.
 */
package com.calvinia.muscle.editor.release.module;

import com.prilaren.jni.facelib.IrisHelper;

/**
 * 释放IrisHelper
 */
public class IrisHelperReleaser {
    private volatile boolean disposed = false;

    private synchronized void dispose() {
        // 释放IrisHelper
        try {
            IrisHelper.dispose();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void release() {
        if (disposed) {
            return;
        }
        // The flag is set before disposing, so a failed dispose is not retried.
        disposed = true;

        dispose();
    }
}
