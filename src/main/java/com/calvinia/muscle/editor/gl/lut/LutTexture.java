package com.calvinia.muscle.editor.gl.lut;

import com.calvinia.muscle.editor.gl.filter.blend.BlendFilter;

/** Overlay image of a video filter, blended in overlay mode; size is the filter's LUT size it belongs to. */
public class LutTexture extends BlendFilter {
    public final int size;

    public LutTexture(int size) {
        super(3);
        this.size = size;
    }

    public void apply(int texture, int overlay, float strength) {
        blend(texture, overlay, strength);
    }
}
