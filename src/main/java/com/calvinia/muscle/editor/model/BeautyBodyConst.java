/*
 * Turns a body-shape mode and a signed slider intensity into the concrete per-feature strengths
 * that BeautyBodyIntensityInfo holds. Four parameter tables, one per non-NONE mode, are built once
 * at class initialisation. calRealBeautyParams picks the table for the caller's current mode,
 * reads that mode's intensity, and writes seven mapped strengths plus the slim mode into the
 * caller's intensity info. Negative intensities interpolate toward each feature's minimum and
 * positive ones toward its maximum. NONE, or any unknown mode, zeroes the info instead.
 */
package com.calvinia.muscle.editor.model;

import com.calvinia.muscle.editor.model.image.RoundBeautyBodyInfo;

/**
 * 美体参数常量
 */
public class BeautyBodyConst {

    /**
     * Built during static initialisation by the factory below. The factory reads only the
     * compile-time mode constants, so the declaration order of these four fields does not matter.
     */
    private static final BeautyBodyParams NATURE_PARAMS = getParamsByBeautyBodyMode(BeautyBodyMode.NATURE);

    private static final BeautyBodyParams PEAR_PARAMS = getParamsByBeautyBodyMode(BeautyBodyMode.PEAR);

    private static final BeautyBodyParams BANANA_PARAMS = getParamsByBeautyBodyMode(BeautyBodyMode.BANANA);

    private static final BeautyBodyParams TOP_PARAMS = getParamsByBeautyBodyMode(BeautyBodyMode.TOP);

    /**
     * Called by BeautyBodyEditInfo whenever its active mode or that mode's intensity changes. The
     * result is written into the object's own intensity info, which is mutated in place rather
     * than replaced.
     */
    public static void calRealBeautyParams(BeautyBodyEditInfo beautyBodyEditInfo) {
        BeautyBodyParams beautyBodyParams;
        switch (beautyBodyEditInfo.getBeautyBodyMode()) {
            case BeautyBodyMode.NATURE:
                beautyBodyParams = NATURE_PARAMS;
                break;
            case BeautyBodyMode.PEAR:
                beautyBodyParams = PEAR_PARAMS;
                break;
            case BeautyBodyMode.BANANA:
                beautyBodyParams = BANANA_PARAMS;
                break;
            case BeautyBodyMode.TOP:
                beautyBodyParams = TOP_PARAMS;
                break;
            // NONE and any value outside the four modes skip the mapping entirely and reset every
            // strength and the slim mode to zero.
            case BeautyBodyMode.NONE:
            default:
                beautyBodyEditInfo.getIntensityInfo().setDefault();
                return;
        }
        // getIntensity returns the slider value stored for the active mode, so switching modes
        // picks up that mode's own remembered value.
        float rangeRate = beautyBodyEditInfo.getIntensity();
        calRealIntensity(beautyBodyEditInfo.getIntensityInfo(), beautyBodyParams, rangeRate);
    }

    /**
     * Every feature uses the same rangeRate, so one slider moves all seven strengths together.
     * slimMode is copied as-is, not interpolated.
     */
    private static void calRealIntensity(BeautyBodyIntensityInfo beautyBodyIntensityInfo, BeautyBodyParams beautyBodyParams, float rangeRate) {
        beautyBodyIntensityInfo.slimMode = beautyBodyParams.slimMode;
        beautyBodyIntensityInfo.slimIntensity = calRealIntensity(rangeRate, beautyBodyParams.slimMin, beautyBodyParams.slimMax);
        beautyBodyIntensityInfo.hipIntensity = calRealIntensity(rangeRate, beautyBodyParams.hipMin, beautyBodyParams.hipMax);
        beautyBodyIntensityInfo.swanNeckIntensity = calRealIntensity(rangeRate, beautyBodyParams.swanNeckMin, beautyBodyParams.swanNeckMax);
        beautyBodyIntensityInfo.shoulderIntensity = calRealIntensity(rangeRate, beautyBodyParams.shoulderMin, beautyBodyParams.shoulderMax);
        beautyBodyIntensityInfo.tallerIntensity = calRealIntensity(rangeRate, beautyBodyParams.tallerMin, beautyBodyParams.tallerMax);
        beautyBodyIntensityInfo.headSizeIntensity = calRealIntensity(rangeRate, beautyBodyParams.headSizeMin, beautyBodyParams.headSizeMax);
        beautyBodyIntensityInfo.headSizeOffsetIntensity = calRealIntensity(rangeRate, beautyBodyParams.headSizeOffsetMin, beautyBodyParams.headSizeOffsetMax);
    }

    /**
     * Positional arguments are slimMode, then a Max-before-Min pair per feature in the order slim,
     * hip, swan neck, shoulder, taller, head size, head-size offset. For example, NATURE gives
     * slimMax 0.8, slimMin -0.5, hipMax 0.5 and hipMin -0.25. Swapping the two values of a pair
     * silently inverts that feature's response.
     */
    private static BeautyBodyParams getParamsByBeautyBodyMode(@BeautyBodyMode int beautyBodyMode) {
        switch (beautyBodyMode) {
            case BeautyBodyMode.NATURE:
                return new BeautyBodyParams(1, 0.8f, -0.5f, 0.5f, -0.25f, 0.5f, 0f, 0.6f, -0.3f, 0.4f, 0f, 0.8f, 0f, 0.3f, -0.25f);
            case BeautyBodyMode.PEAR:
                return new BeautyBodyParams(2, 0.9f, -0.5f, 1f, 0f, 0.5f, 0f, 0.6f, -0.3f, 0.4f, 0f, 0.8f, 0f, 0.3f, -0.25f);
            case BeautyBodyMode.BANANA:
                return new BeautyBodyParams(1, 1f, -0.5f, 0f, 0f, 0.5f, 0f, 0.6f, -0.3f, 0.4f, 0f, 0.8f, 0f, 0.3f, -0.25f);
            case BeautyBodyMode.TOP:
                return new BeautyBodyParams(0, 1f, -0.2f, 0.7f, -0.2f, 0.8f, 0f, 0.7f, -0.3f, 0.6f, 0f, 0.8f, 0f, 0.3f, -0.25f);
            // Yields all-zero bounds, so any intensity would map to zero.
            case BeautyBodyMode.NONE:
            default:
                return new BeautyBodyParams();
        }
    }

    /**
     * Piecewise-linear map where 0 gives 0, a negative rate gives -rangeRate*min, and a positive
     * rate gives rangeRate*max. With NATURE slim bounds, 0.5 gives 0.8*0.5 = 0.4 and -0.5 gives
     * -0.5 + 0.5*0.5 = -0.25. Rates beyond ±1 are not clamped and extrapolate linearly.
     */
    private static float calRealIntensity(float rangeRate, float min, float max) {
        if (rangeRate == 0f) {
            return 0f;
        }
        // Adding 1 turns -1..0 into 0..1 so range can run from min up to 0; a rate of -1 gives
        // exactly min.
        if (rangeRate < 0) {
            // [-1, 0] 映射 [min, 0]
            return range(rangeRate + 1, min, 0);
        }
        // [0, 1] 映射 [0, max]
        return range(rangeRate, 0, max);
    }

    /**
     * Linear interpolation: delta 0 gives start and delta 1 gives end. delta is not clamped.
     */
    private static float range(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /**
     * Same dispatch and mapping as the edit-info overload, applied to one person's body info: its
     * mode, its intensity and its intensity info.
     */
    public static void calRealBeautyParams(RoundBeautyBodyInfo.PersonBodyInfo beautyBodyInfo) {
        BeautyBodyParams beautyBodyParams;
        switch (beautyBodyInfo.getBeautyBodyMode()) {
            case BeautyBodyMode.NATURE:
                beautyBodyParams = NATURE_PARAMS;
                break;
            case BeautyBodyMode.PEAR:
                beautyBodyParams = PEAR_PARAMS;
                break;
            case BeautyBodyMode.BANANA:
                beautyBodyParams = BANANA_PARAMS;
                break;
            case BeautyBodyMode.TOP:
                beautyBodyParams = TOP_PARAMS;
                break;
            case BeautyBodyMode.NONE:
            default:
                beautyBodyInfo.getIntensityInfo().setDefault();
                return;
        }
        float rangeRate = beautyBodyInfo.getIntensity();
        calRealIntensity(beautyBodyInfo.getIntensityInfo(), beautyBodyParams, rangeRate);
    }

    /**
     * Per-mode bounds, where each Max is the strength at intensity +1 and each Min the strength at
     * -1. A bound of 0 disables that direction for the feature, as with swanNeckMin, tallerMin and
     * headSizeMin in every table.
     */
    private static class BeautyBodyParams {
        int slimMode;

        float slimMax;
        float slimMin;

        float hipMax;
        float hipMin;

        float swanNeckMax;
        float swanNeckMin;

        float shoulderMax;
        float shoulderMin;

        float tallerMax;
        float tallerMin;

        float headSizeMax;
        float headSizeMin;

        float headSizeOffsetMin;
        float headSizeOffsetMax;

        /**
         * The head-size offset pair is not assigned here and stays at Java's default of 0.
         */
        public BeautyBodyParams() {
            slimMode = 0;

            slimMax = 0f;
            slimMin = -0f;

            hipMax = 0f;
            hipMin = -0f;

            swanNeckMax = 0f;
            swanNeckMin = -0f;

            shoulderMax = 0f;
            shoulderMin = -0f;

            tallerMax = 0f;
            tallerMin = 0f;

            headSizeMax = 0f;
            headSizeMin = -0f;
        }

        /**
         * Head-size offset Max is passed before Min although the fields are declared the other way
         * round. Assignment is by name, so the fields still receive the right values.
         */
        public BeautyBodyParams(int slimMode,
                                float slimMax, float slimMin,
                                float hipMax, float hipMin,
                                float swanNeckMax, float swanNeckMin,
                                float shoulderMax, float shoulderMin,
                                float tallerMax, float tallerMin,
                                float headSizeMax, float headSizeMin,
                                float headSizeOffsetMax, float headSizeOffsetMin) {
            this.slimMode = slimMode;

            this.slimMax = slimMax;
            this.slimMin = slimMin;

            this.hipMax = hipMax;
            this.hipMin = hipMin;

            this.swanNeckMax = swanNeckMax;
            this.swanNeckMin = swanNeckMin;

            this.shoulderMax = shoulderMax;
            this.shoulderMin = shoulderMin;

            this.tallerMax = tallerMax;
            this.tallerMin = tallerMin;

            this.headSizeMax = headSizeMax;
            this.headSizeMin = headSizeMin;

            this.headSizeOffsetMin = headSizeOffsetMin;
            this.headSizeOffsetMax = headSizeOffsetMax;
        }
    }
}
