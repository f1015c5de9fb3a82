/*
 * Runs the shared face pass in lips mode, which boosts saturation and brightness on the lower part
 * of the face ellipse.
 */
package com.calvinia.muscle.editor.effect.face;

import com.calvinia.muscle.editor.gpu.GLTexture;

/** Brighter, more saturated lips (lower part of the face). */
public class LipsBrightenFilter extends FaceRegionFilter {
    public GLTexture apply(GLTexture input, int width, int height, float intensity) {
        // Lips mode ignores the second intensity.
        return run(input, width, height, MODE_LIPS, intensity, 0f);
    }

    public GLTexture applyLipsBrighten(GLTexture input, int width, int height, float intensity) {
        return apply(input, width, height, intensity);
    }
}
