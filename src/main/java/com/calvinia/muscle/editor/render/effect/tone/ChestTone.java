package com.calvinia.muscle.editor.render.effect.tone;

/** Exposure (tone 1701); setParams(value, min, max) gives the exposure in EV between min and max. */
public class ChestTone extends ToneFilter {
    @Override
    public void setProgress(float progress) {
        // 0..1 becomes -1..1 EV, which scales the colour by 0.5 to 2.
        exposure = (progress - 0.5f) * 2f;
    }

    public void setParams(float value, float min, float max) {
        // value is not clamped.
        exposure = lerp(min, max, value);
    }
}
