package com.calvinia.muscle.editor.bodyshape;

/** Manual slim inside a turned rect. */
public class ManualSlimWarp extends LocalWarpFilter {
    /**
     * Slim mode: a positive intensity pulls content toward the rect's centre line.
     */
    public ManualSlimWarp() {
        super(MODE_SLIM);
    }
}
