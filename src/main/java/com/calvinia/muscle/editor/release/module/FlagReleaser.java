/*
 * Records that release was called; a second call returns immediately, and nothing else is freed.
 */
package com.calvinia.muscle.editor.release.module;

public class FlagReleaser {

    private volatile boolean released = false;

    public void release() {
        if (released) {
            return;
        }
        released = true;
    }

}
