package com.calvinia.muscle.editor.render.program.body;

import com.calvinia.muscle.editor.bodyshape.LocalWarpFilter;

/** Manual chest enlarge/shrink in a circle. */
public class ChestManualFilter extends LocalWarpFilter {
    public ChestManualFilter() {
        // Every instance uses MODE_BULGE; this class has no other mode.
        super(MODE_BULGE);
    }
}
