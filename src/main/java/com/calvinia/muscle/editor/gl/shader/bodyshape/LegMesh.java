package com.calvinia.muscle.editor.gl.shader.bodyshape;

import com.calvinia.muscle.editor.bodyshape.LocalWarpFilter;

/** Manual leg lengthening: vertical stretch inside a turned rect. */
public class LegMesh extends LocalWarpFilter {
    public LegMesh() {
        super(MODE_STRETCH);
    }
}
