package com.calvinia.muscle.editor.gl.shader.body;

import com.calvinia.muscle.editor.bodyshape.LocalWarpFilter;

/** Manual butt enlarge/shrink in a turned ellipse. */
public class ManualButtWarp extends LocalWarpFilter {
    public ManualButtWarp() {
        super(MODE_BULGE);
    }
}
