/*
 * Plain holder for the derived body-shape strengths and slim mode, filled by BeautyBodyConst and
 * copied field by field between edit states.
 */
package com.calvinia.muscle.editor.model;

public class BeautyBodyIntensityInfo {
    public int slimMode;
    public float slimIntensity;

    public float hipIntensity;

    public float swanNeckIntensity;

    public float shoulderIntensity;

    public float tallerIntensity;

    public float headSizeIntensity;

    public float headSizeOffsetIntensity;


    /**
     * Overwrites this object in place, so every holder of the reference sees the new values.
     */
    public void updateIntensities(BeautyBodyIntensityInfo u) {
        slimMode = u.slimMode;
        slimIntensity = u.slimIntensity;

        hipIntensity = u.hipIntensity;

        swanNeckIntensity = u.swanNeckIntensity;

        shoulderIntensity = u.shoulderIntensity;

        tallerIntensity = u.tallerIntensity;

        headSizeIntensity = u.headSizeIntensity;

        headSizeOffsetIntensity = u.headSizeOffsetIntensity;
    }

    /**
     * Returns a separate object carrying the same eight values.
     */
    public BeautyBodyIntensityInfo instanceCopy() {
        BeautyBodyIntensityInfo i = new BeautyBodyIntensityInfo();
        i.slimMode = slimMode;
        i.slimIntensity = slimIntensity;

        i.hipIntensity = hipIntensity;

        i.swanNeckIntensity = swanNeckIntensity;

        i.shoulderIntensity = shoulderIntensity;

        i.tallerIntensity = tallerIntensity;

        i.headSizeIntensity = headSizeIntensity;

        i.headSizeOffsetIntensity = headSizeOffsetIntensity;

        return i;
    }

    /**
     * Zeroes every field; BeautyBodyConst calls this when the mode is NONE or unrecognised.
     */
    public void setDefault() {
        slimMode = 0;
        slimIntensity = 0;

        hipIntensity = 0;

        swanNeckIntensity = 0;

        shoulderIntensity = 0;

        tallerIntensity = 0;

        headSizeIntensity = 0;

        headSizeOffsetIntensity = 0;
    }
}
