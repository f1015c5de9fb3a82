/*
 * Runs the shared face pass in smoothing mode over the face ellipse at reduced strength.
 */
package com.calvinia.muscle.editor.effect.face;

import com.calvinia.muscle.editor.gpu.GLTexture;

/** Softens the nasolabial folds: local smoothing over the face. */
public class NasolabialFilter extends FaceRegionFilter {
    public GLTexture apply(GLTexture input, int width, int height, float intensity) {
        // Scaled by 0.6: intensity 1 mixes 60% of the blur in.
        return run(input, width, height, MODE_SMOOTH, intensity * 0.6f, 0f);
    }

    public GLTexture applyNasolabial(GLTexture input, int width, int height, float intensity) {
        return apply(input, width, height, intensity);
    }
}
