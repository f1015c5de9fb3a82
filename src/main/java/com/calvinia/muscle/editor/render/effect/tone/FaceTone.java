/*
 * Maps progress 0..1 to a brightness offset of -0.25..0.25.
 */
package com.calvinia.muscle.editor.render.effect.tone;

/** Brightness (tone 1600). */
public class FaceTone extends ToneFilter {
    @Override
    public void setProgress(float progress) {
        brightness = (progress - 0.5f) * 0.5f;
    }
}
