/*
 * Checks how BeautyBodyEditInfo turns one preset slider into the separate intensities it reports,
 * and how switching presets changes them. getIntensityInfo returns an object that the setters
 * update in place, so a reference taken once still shows later values.
 */
package com.calvinia.muscle.editor.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeautyBodyConstTest {

    @Test
    public void aShapePresetMapsTheSliderOntoItsOwnRanges() {
        BeautyBodyEditInfo info = new BeautyBodyEditInfo();
        info.setBeautyBodyMode(BeautyBodyMode.PEAR);

        info.setPearIntensity(0.5f);
        // real is read only once; the checks after setPearIntensity(-0.5f) rely on the same object
        // having been updated.
        BeautyBodyIntensityInfo real = info.getIntensityInfo();
        assertEquals(2, real.slimMode);
        // At slider 0.5 the pear preset gives slim mode 2, slim 0.45, hip 0.5 and head offset
        // 0.15.
        assertEquals(0.45f, real.slimIntensity, 1e-6f);
        assertEquals(0.5f, real.hipIntensity, 1e-6f);
        assertEquals(0.15f, real.headSizeOffsetIntensity, 1e-6f);

        info.setPearIntensity(-0.5f);
        // Negative values follow their own ranges: at -0.5 slim is -0.25, hip drops to 0, shoulder
        // is -0.15 and head offset is -0.125.
        assertEquals(-0.25f, real.slimIntensity, 1e-6f);
        assertEquals(0f, real.hipIntensity, 1e-6f);
        assertEquals(-0.15f, real.shoulderIntensity, 1e-6f);
        assertEquals(-0.125f, real.headSizeOffsetIntensity, 1e-6f);
    }

    @Test
    public void switchingPresetsUsesEachPresetsOwnValueAndNoneResets() {
        BeautyBodyEditInfo info = new BeautyBodyEditInfo();
        info.setBeautyBodyMode(BeautyBodyMode.TOP);
        info.setTopIntensity(1f);
        // The nature value is stored while TOP is active and only takes effect once NATURE is
        // chosen.
        info.setNatureIntensity(0.25f);
        assertEquals(1f, info.getIntensityInfo().slimIntensity, 1e-6f);
        assertEquals(0, info.getIntensityInfo().slimMode);

        info.setBeautyBodyMode(BeautyBodyMode.NATURE);
        assertEquals(1, info.getIntensityInfo().slimMode);
        // NATURE uses slim mode 1, and its stored 0.25 gives slim 0.2.
        assertEquals(0.2f, info.getIntensityInfo().slimIntensity, 1e-6f);

        info.setBeautyBodyMode(BeautyBodyMode.NONE);
        // NONE sets every reported intensity and the slider value to exactly 0.
        assertEquals(0f, info.getIntensityInfo().slimIntensity, 0f);
        assertEquals(0f, info.getIntensityInfo().tallerIntensity, 0f);
        assertEquals(0f, info.getIntensity(), 0f);
    }
}
