package com.calvinia.muscle.editor.render.effect.skin;

import com.calvinia.muscle.editor.render.effect.tone.ToneFilter;

/** Restores fine detail after the skin smoothing upscale: a light sharpen, lighter for a larger strength. */
public class SkinDetailFilter extends ToneFilter {
    public SkinDetailFilter() {
        sharpen = 0.2f;
    }

    public void setStrength(float strength) {
        // A strength at or below 1 keeps 0.2; a strength of 4 gives 0.05.
        sharpen = 0.2f / Math.max(1f, strength);
    }
}
