package com.calvinia.muscle.editor.bodyshape;

/** Belly warp (manual ellipse). */
public class BellyManualFilter extends LocalWarpFilter {
    /**
     * Bulge mode: a positive intensity enlarges the content inside the ellipse.
     */
    public BellyManualFilter() {
        super(MODE_BULGE);
    }
}
