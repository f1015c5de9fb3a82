package com.calvinia.muscle.editor.gl.shader.body;

import com.calvinia.muscle.editor.bodyshape.LocalWarpFilter;

/** Manual breast enlarge/shrink in a circle. */
public class ManualBoobWarp extends LocalWarpFilter {
    public ManualBoobWarp() {
        super(MODE_BULGE);
    }
}
