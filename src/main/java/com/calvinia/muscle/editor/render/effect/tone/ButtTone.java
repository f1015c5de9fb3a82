package com.calvinia.muscle.editor.render.effect.tone;

/** Structure (tone 1706): local contrast from the neighbouring pixels. */
public class ButtTone extends ToneFilter {
    @Override
    public void setProgress(float progress) {
        // Below 0.5 the value goes negative and softens towards the neighbour mean.
        sharpen = (progress - 0.5f) * 2f;
    }
}
