package com.calvinia.muscle.editor.effect.face;

import com.calvinia.muscle.editor.gpu.GLTexture;

/** Matte (tones down the shine) and highlight (adds glow to the bright parts) of the face. */
public class HighlightMatteFilter extends FaceRegionFilter {
    /**
     * At full value, matte darkens pixels with luminance above 0.6 by up to 0.15 and highlight
     * brightens them by the same amount. Equal values cancel.
     */
    public GLTexture apply(GLTexture input, int width, int height, float matte, float highlight) {
        return run(input, width, height, MODE_MATTE, matte, highlight);
    }

    public GLTexture applyMatte(GLTexture input, int width, int height, float matte, float highlight) {
        return apply(input, width, height, matte, highlight);
    }
}
