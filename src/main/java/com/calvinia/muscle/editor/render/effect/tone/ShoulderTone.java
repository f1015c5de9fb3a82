/*
 * Maps a channel's progress to the highlight or shadow lift, each ranging -1..1 with 0.5 as
 * neutral.
 */
package com.calvinia.muscle.editor.render.effect.tone;

/** Highlights (channel 0, tone 1606) and shadows (channel 1, tone 1607). */
public class ShoulderTone extends ToneFilter {
    public void setChannelProgress(int channel, float progress) {
        // Only channel 0 selects highlights; any other value sets shadows.
        if (channel == 0) {
            highlights = (progress - 0.5f) * 2f;
        } else {
            shadows = (progress - 0.5f) * 2f;
        }
    }

    public void setChannelProgress(int channel, Float progress) {
        // A null Float throws NullPointerException when it is unboxed.
        setChannelProgress(channel, progress.floatValue());
    }

    public void setIntensity(int channel, Float progress) {
        setChannelProgress(channel, progress.floatValue());
    }
}
