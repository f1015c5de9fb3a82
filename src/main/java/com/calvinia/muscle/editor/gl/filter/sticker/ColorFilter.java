package com.calvinia.muscle.editor.gl.filter.sticker;

import com.calvinia.muscle.editor.gl.filter.blend.BlendFilter;

/** Sticker colour composite: the sticker's brightness/contrast adjusted, blended over the image. */
public class ColorFilter extends BlendFilter {
    /**
     * This passes all six values to blend, so the inherited blendMode field is not used here.
     */
    public void adjust(int base, int sticker, int mode, float alpha, float brightness, float contrast) {
        blend(base, sticker, mode, alpha, brightness, contrast);
    }
}
