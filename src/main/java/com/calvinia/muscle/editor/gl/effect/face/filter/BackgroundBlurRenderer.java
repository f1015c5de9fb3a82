package com.calvinia.muscle.editor.gl.effect.face.filter;

import com.calvinia.muscle.editor.effect.face.FaceRegionFilter;
import com.calvinia.muscle.editor.gpu.GLTexture;

/** Blurs the background: everything outside the portrait segmentation mask, by strength. */
public class BackgroundBlurRenderer extends FaceRegionFilter {
    public GLTexture applyBackgroundBlur(GLTexture input, int segmentMask, float strength, int width, int height) {
        // The mask is set before run so that this background blur pass uses the given segmentation
        // mask.
        setMask(segmentMask);
        return run(input, width, height, MODE_BACKGROUND_BLUR, strength, 0f);
    }
}
