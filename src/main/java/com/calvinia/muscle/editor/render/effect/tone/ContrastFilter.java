package com.calvinia.muscle.editor.render.effect.tone;

/** Saturation (tone 1602); setParams(value, min, max) gives the contrast between min and max. */
public class ContrastFilter extends ToneFilter {
    @Override
    public void setProgress(float progress) {
        // 0 gives grey, 0.5 leaves colour as is, and 1 doubles it.
        saturation = progress * 2f;
    }

    public void setParams(float value, float min, float max) {
        // This sets the contrast, not the saturation.
        contrast = lerp(min, max, value);
    }
}
