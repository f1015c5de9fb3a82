/*
 * Maps a channel's progress to tint or temperature, each ranging -1..1 with 0.5 as neutral.
 */
package com.calvinia.muscle.editor.render.effect.tone;

/** Tint (channel 0, tone 1702) and colour temperature (channel 1, tone 1609). */
public class NeckTone extends ToneFilter {
    public void setChannelProgress(int channel, float progress) {
        // Only channel 0 selects tint; any other value sets temperature.
        if (channel == 0) {
            tint = (progress - 0.5f) * 2f;
        } else {
            temperature = (progress - 0.5f) * 2f;
        }
    }

    public void setChannelProgress(int channel, Float progress) {
        // Unboxes, so a null progress throws NullPointerException.
        setChannelProgress(channel, progress.floatValue());
    }

    public void setIntensity(int channel, Float progress) {
        setChannelProgress(channel, progress.floatValue());
    }
}
