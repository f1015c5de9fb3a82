package com.calvinia.muscle.editor.render.effect.tone;

/** Soften (tone 1604 below 0.5): a few blur passes, more of them for a stronger setting. */
public class LegTone extends ToneFilter {
    private static final int MAX_STEPS = 3;
    private float strength;

    public void setStrength(float strength) {
        // Clamped so the steps stay within 0..3.
        this.strength = Math.max(0f, Math.min(1f, strength));
    }

    public float getSteps() {
        // Rounded half up: a strength of 0.5 gives 2 steps, and 0.1 gives 0.
        return Math.round(strength * MAX_STEPS);
    }

    public float getPassCount() {
        return getSteps();
    }

    public void setStep(int step) {
        // Every pass uses the same blur, the clamped strength.
        blur = strength;
    }

    public void setPass(int pass) {
        setStep(pass);
    }
}
