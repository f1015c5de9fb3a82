package com.calvinia.muscle.editor.gl.filter;

import com.calvinia.muscle.editor.gl.filter.blur.BlurFilter;
import com.calvinia.muscle.editor.gl.frame.GlOffscreenFrame;

/**
 * Soft copy of an image for sticker edge blending: the image drawn blurred at 1/factor of its size into a
 * frame this filter keeps (the texture stays valid until release).
 */
public class GlMaskFilter {
    private final BlurFilter blur = new BlurFilter();
    private final GlOffscreenFrame small = new GlOffscreenFrame();
    private final GlOffscreenFrame result = new GlOffscreenFrame();

    /**
     * The returned texture belongs to result, so the next call overwrites it.
     */
    public int scale(int texture, int width, int height, float factor) {
        // Sizes are rounded and kept at least 1 pixel. For example, 1000x750 at factor 4 gives
        // 250x188, and a very large factor still gives 1x1.
        int w = Math.max(1, Math.round(width / factor));
        int h = Math.max(1, Math.round(height / factor));
        small.setSize(w, h);
        // The vertical pass draws the full-size texture into the small frame, which is where the
        // downscale happens. Its step is one small-frame row.
        blur.apply(texture, 0f, 1f / h);
        small.capture();
        result.setSize(w, h);
        // The horizontal pass goes into a frame of the same size, so this pass does no further
        // scaling.
        blur.apply(small.getTextureId(), 1f / w, 0f);
        return result.capture();
    }

    public int createMask(int texture, int width, int height, int factor) {
        return scale(texture, width, height, factor);
    }

    public int drawToTexture(int texture, int width, int height, float factor) {
        return scale(texture, width, height, factor);
    }

    public void release() {
        blur.release();
        small.release();
        result.release();
    }
}
