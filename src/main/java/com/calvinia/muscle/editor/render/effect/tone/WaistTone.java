package com.calvinia.muscle.editor.render.effect.tone;

/** Ambiance (tone 1605): lifts the shadows and holds back the highlights, or the reverse. */
public class WaistTone extends ToneFilter {
    @Override
    public void setProgress(float progress) {
        // Progress 1 gives shadows +1 and highlights -0.5, and 0 gives the reverse.
        shadows = (progress - 0.5f) * 2f;
        highlights = -(progress - 0.5f);
    }
}
