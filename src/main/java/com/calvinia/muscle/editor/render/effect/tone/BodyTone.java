/*
 * Uses the progress value directly as the tone pass's sharpen amount.
 */
package com.calvinia.muscle.editor.render.effect.tone;

/** Detail (tone 1705, 0 = none). */
public class BodyTone extends ToneFilter {
    @Override
    public void setProgress(float progress) {
        sharpen = progress;
    }
}
