package com.calvinia.muscle.editor.render.effect.skin;

import com.calvinia.muscle.editor.render.effect.tone.ToneFilter;

/** Skin smoothing of the downscaled image: a soft blur, stronger for a larger downscale strength (1 and up). */
public class SkinSmoothFilter extends ToneFilter {
    public SkinSmoothFilter() {
        blur = 0.5f;
    }

    public void setStrength(float strength) {
        // A strength of 1 gives 0.5, 3 or more gives 1, and 0 gives 0.25.
        blur = Math.min(1f, 0.5f + (strength - 1f) * 0.25f);
    }
}
