/*
 * Maps progress to contrast, or sets brightness, saturation and contrast together.
 */
package com.calvinia.muscle.editor.render.effect.tone;

/** Contrast (tone 1601); setParams(brightness, saturation, contrastMin, contrastMax) for the beauty colour grade. */
public class BrightnessFilter extends ToneFilter {
    @Override
    public void setProgress(float progress) {
        // Two linear halves: 0 gives 0.5, 0.5 gives 1 (neutral), and 1 gives 1.5.
        contrast = progress < 0.5f ? lerp(0.5f, 1f, progress * 2f) : lerp(1f, 1.5f, progress * 2f - 1f);
    }

    public void setParams(float brightness, float saturation, float contrastMin, float contrastMax) {
        // Shifted so that 0.5 is neutral; contrast takes the midpoint, so 0.8 and 1.2 give 1.
        this.brightness = brightness - 0.5f;
        this.saturation = saturation;
        this.contrast = lerp(contrastMin, contrastMax, 0.5f);
    }
}
