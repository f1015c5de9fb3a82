/*
 * Uses the progress value directly as the grain amount.
 */
package com.calvinia.muscle.editor.render.effect.tone;

/** Grain (tone 1700, 0 = none). */
public class CalfTone extends ToneFilter {
    @Override
    public void setProgress(float progress) {
        grain = progress;
    }
}
