package com.calvinia.muscle.editor.gl.shader.body;

import com.calvinia.muscle.editor.bodyshape.LocalWarpFilter;

/** Manual vertical stretch inside a turned rect. */
public class StretchWarp extends LocalWarpFilter {
    public StretchWarp() {
        super(MODE_STRETCH);
    }
}
