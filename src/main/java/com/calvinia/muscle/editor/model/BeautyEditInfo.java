/*
 * Stores one target's face and skin retouch strengths, a one-key flag and an edit record.
 * isAdjusted decides whether anything is applied, and intensitiesSame compares two states within a
 * tolerance. updateIntensities, setIntensitiesIfUnequals and instanceCopy move values between
 * states. Of these methods, only instanceCopy touches targetIndex.
 */
package com.calvinia.muscle.editor.model;

import com.calvinia.muscle.editor.render.util.FloatUtils;
import com.calvinia.muscle.editor.model.record.BeautyEditRecord;

public class BeautyEditInfo extends BaseEditInfo {
    public float smoothIntensity;
    public float skinTextureIntensity;
    public float teethIntensity;
    public float eyebagIntensity;
    public float nasolabialIntensity;
    public float matteIntensity;
    public float highlightIntensity;
    public float lipsBrightenIntensity;
    public float eyesBrightenIntensity;
    public float skinIntensity;
    public float tuningIntensity;

    /**
     * Shared rather than cloned by instanceCopy, and ignored by the comparison and update methods.
     */
    public BeautyEditRecord record;
    public boolean usedOneKey;

    /**
     * usedOneKey alone counts as adjusted. Most strengths count only when strictly positive, so a
     * negative value reads as unadjusted. skinIntensity counts whenever it differs from zero in
     * either direction: for example, -0.2 counts for skin but would not count for smoothing.
     */
    public boolean isAdjusted() {
        return usedOneKey
                || smoothIntensity > 0f
                || skinTextureIntensity > 0f
                || teethIntensity > 0f
                || eyebagIntensity > 0f
                || nasolabialIntensity > 0f
                || matteIntensity > 0f
                || highlightIntensity > 0f
                || lipsBrightenIntensity > 0f
                || eyesBrightenIntensity > 0
                || FloatUtils.notEqual(skinIntensity, 0f)
                || tuningIntensity > 0f;
    }

    /**
     * Compares every strength within the FloatUtils tolerance; usedOneKey, record and targetIndex
     * play no part.
     */
    public boolean intensitiesSame(BeautyEditInfo u) {
        return FloatUtils.isApproxEqual(smoothIntensity, u.smoothIntensity)
                && FloatUtils.isApproxEqual(skinTextureIntensity, u.skinTextureIntensity)
                && FloatUtils.isApproxEqual(teethIntensity, u.teethIntensity)
                && FloatUtils.isApproxEqual(eyebagIntensity, u.eyebagIntensity)
                && FloatUtils.isApproxEqual(nasolabialIntensity, u.nasolabialIntensity)
                && FloatUtils.isApproxEqual(matteIntensity, u.matteIntensity)
                && FloatUtils.isApproxEqual(highlightIntensity, u.highlightIntensity)
                && FloatUtils.isApproxEqual(lipsBrightenIntensity, u.lipsBrightenIntensity)
                && FloatUtils.isApproxEqual(eyesBrightenIntensity, u.eyesBrightenIntensity)
                && FloatUtils.isApproxEqual(skinIntensity, u.skinIntensity)
                && FloatUtils.isApproxEqual(tuningIntensity, u.tuningIntensity);
    }

    /**
     * Copies the strengths and usedOneKey from u; record and targetIndex stay as they were.
     */
    public void updateIntensities(BeautyEditInfo u) {
        smoothIntensity = u.smoothIntensity;
        skinTextureIntensity = u.skinTextureIntensity;
        teethIntensity = u.teethIntensity;
        eyebagIntensity = u.eyebagIntensity;
        nasolabialIntensity = u.nasolabialIntensity;
        matteIntensity = u.matteIntensity;
        highlightIntensity = u.highlightIntensity;
        lipsBrightenIntensity = u.lipsBrightenIntensity;
        eyesBrightenIntensity = u.eyesBrightenIntensity;
        skinIntensity = u.skinIntensity;
        tuningIntensity = u.tuningIntensity;
        usedOneKey = u.usedOneKey;
    }

    /**
     * 与给定信息相同的强度置为0，不同的保留。
     */
    public void setIntensitiesIfUnequals(BeautyEditInfo u) {
        // Uses exact == rather than the tolerance used in intensitiesSame, so values that differ
        // only by float rounding are kept. For example, this 0.5 with u 0.5 becomes 0, while this
        // 0.5 with u 0.3 stays 0.5. usedOneKey, record and targetIndex are untouched.
        smoothIntensity = u.smoothIntensity == smoothIntensity ? 0f : smoothIntensity;
        skinTextureIntensity = u.skinTextureIntensity == skinTextureIntensity ? 0f : skinTextureIntensity;
        teethIntensity = u.teethIntensity == teethIntensity ? 0f : teethIntensity;
        eyebagIntensity = u.eyebagIntensity == eyebagIntensity ? 0f : eyebagIntensity;
        nasolabialIntensity = u.nasolabialIntensity == nasolabialIntensity ? 0f : nasolabialIntensity;
        matteIntensity = u.matteIntensity == matteIntensity ? 0f : matteIntensity;
        highlightIntensity = u.highlightIntensity == highlightIntensity ? 0f : highlightIntensity;
        eyesBrightenIntensity = u.eyesBrightenIntensity == eyesBrightenIntensity ? 0f : eyesBrightenIntensity;
        lipsBrightenIntensity = u.lipsBrightenIntensity == lipsBrightenIntensity ? 0f : lipsBrightenIntensity;
        skinIntensity = u.skinIntensity == skinIntensity ? 0f : skinIntensity;
        tuningIntensity = u.tuningIntensity == tuningIntensity ? 0f : tuningIntensity;
    }

    /**
     * Copies all primitive fields; the record reference is shared between the original and the
     * copy.
     */
    @Override
    public BeautyEditInfo instanceCopy() {
        BeautyEditInfo i = new BeautyEditInfo();
        i.targetIndex = targetIndex;

        i.smoothIntensity = smoothIntensity;
        i.skinTextureIntensity = skinTextureIntensity;
        i.teethIntensity = teethIntensity;
        i.eyebagIntensity = eyebagIntensity;
        i.nasolabialIntensity = nasolabialIntensity;
        i.matteIntensity = matteIntensity;
        i.highlightIntensity = highlightIntensity;
        i.lipsBrightenIntensity = lipsBrightenIntensity;
        i.eyesBrightenIntensity = eyesBrightenIntensity;
        i.skinIntensity = skinIntensity;
        i.tuningIntensity = tuningIntensity;
        i.usedOneKey = usedOneKey;

        i.record = record;
        return i;
    }
}
