package com.calvinia.muscle.editor.gl.shader.bodyshape;

import com.calvinia.muscle.editor.bodyshape.HipWarpFilter;

/** The automatic hip warp (bodyshape HipWarpFilter) as used by the photo hip layer. */
public class HipWarper extends HipWarpFilter {
    public void release() {
        releaseProgram();
    }
}
