/*
 * Sharpen is 0 up to progress 0.5 and then rises linearly: 0.75 gives 0.5, and 1 gives 1.
 */
package com.calvinia.muscle.editor.render.effect.tone;

/** Sharpen (tone 1604 above 0.5). */
public class BustTone extends ToneFilter {
    @Override
    public void setProgress(float progress) {
        sharpen = Math.max(0f, progress - 0.5f) * 2f;
    }
}
