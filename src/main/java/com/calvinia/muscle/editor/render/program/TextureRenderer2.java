package com.calvinia.muscle.editor.render.program;

import com.calvinia.muscle.editor.gl.filter.blend.BlendFilter;

/** Draws an image with an overlay (e.g. the watermark) composited over it. */
public class TextureRenderer2 extends BlendFilter {
    public void renderTexture(int texture, int overlay) {
        // Every overlay is blended with the fixed factor 1f; callers have no way to change it.
        blend(texture, overlay, 1f);
    }
}
