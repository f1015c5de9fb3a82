/*
 * Holds the body-shape edit for one target: an active mode, a separately remembered slider
 * intensity for each of the four shaping modes, and the derived per-feature strengths. The mode
 * setter and the per-mode intensity setters push changes through BeautyBodyConst, which rewrites
 * the derived intensity info in place. This keeps the derived info in step with the active mode
 * and its slider. Bulk update and cloning bypass the setters and carry the derived info across
 * directly.
 */
package com.calvinia.muscle.editor.model;

import com.calvinia.muscle.editor.util.GeometryUtils;

public class BeautyBodyEditInfo extends BaseEditInfo {

    /**
     * Starts at NONE, so a fresh instance reports no adjustment and all-zero derived strengths.
     */
    @BeautyBodyMode
    private int beautyBodyMode = BeautyBodyMode.NONE;

    /**
     * One value is kept per mode so that switching away and back restores the earlier slider
     * position. Only the active mode's value affects the output.
     */
    private float natureIntensity;
    private float pearIntensity;
    private float bananaIntensity;
    private float topIntensity;

    /**
     * Only stored and copied; isAdjusted does not consult it.
     */
    private boolean useOneKey;

    private BeautyBodyIntensityInfo intensityInfo = new BeautyBodyIntensityInfo();

    public boolean isNoneMode() {
        return beautyBodyMode == BeautyBodyMode.NONE;
    }

    public boolean isNatureMode() {
        return beautyBodyMode == BeautyBodyMode.NATURE;
    }

    public boolean isPearMode() {
        return beautyBodyMode == BeautyBodyMode.PEAR;
    }

    public boolean isBananaMode() {
        return beautyBodyMode == BeautyBodyMode.BANANA;
    }

    public boolean isTopMode() {
        return beautyBodyMode == BeautyBodyMode.TOP;
    }

    /**
     * Only the active mode's intensity is checked, by approximate comparison to zero. NONE gives
     * false, and so does a non-zero value stored for an inactive mode.
     */
    public boolean isAdjusted() {
        if (beautyBodyMode == BeautyBodyMode.NATURE && GeometryUtils.isNotApproxEqual(natureIntensity, 0f)) {
            return true;
        }
        if (beautyBodyMode == BeautyBodyMode.PEAR && GeometryUtils.isNotApproxEqual(pearIntensity, 0f)) {
            return true;
        }
        if (beautyBodyMode == BeautyBodyMode.BANANA && GeometryUtils.isNotApproxEqual(bananaIntensity, 0f)) {
            return true;
        }
        if (beautyBodyMode == BeautyBodyMode.TOP && GeometryUtils.isNotApproxEqual(topIntensity, 0f)) {
            return true;
        }
        return false;
    }

    /**
     * Falls back to 0 for NONE and for any value that is not a mode constant. This value is the
     * rangeRate that BeautyBodyConst maps.
     */
    public float getIntensity() {
        switch (beautyBodyMode) {
            case BeautyBodyMode.NONE:
                return 0f;
            case BeautyBodyMode.NATURE:
                return natureIntensity;
            case BeautyBodyMode.PEAR:
                return pearIntensity;
            case BeautyBodyMode.BANANA:
                return bananaIntensity;
            case BeautyBodyMode.TOP:
                return topIntensity;
        }
        return 0f;
    }

    /**
     * Recomputes only on an actual change, so calling it with the current mode does not refresh
     * the intensity info.
     */
    public void setBeautyBodyMode(@BeautyBodyMode int beautyBodyMode) {
        if (this.beautyBodyMode != beautyBodyMode) {
            this.beautyBodyMode = beautyBodyMode;
            updateIntensityInfo(this);
        }
    }

    private void updateIntensityInfo(BeautyBodyEditInfo beautyBodyEditInfo) {
        BeautyBodyConst.calRealBeautyParams(beautyBodyEditInfo);
    }

    /**
     * The value is always stored, but derived strengths are rebuilt only when NATURE is active.
     * Otherwise they are rebuilt later, when setBeautyBodyMode switches to NATURE. The three
     * setters below follow the same rule for their own modes.
     */
    public void setNatureIntensity(float natureIntensity) {
        this.natureIntensity = natureIntensity;
        if (beautyBodyMode == BeautyBodyMode.NATURE) {
            updateIntensityInfo(this);
        }
    }

    public void setPearIntensity(float pearIntensity) {
        this.pearIntensity = pearIntensity;
        if (beautyBodyMode == BeautyBodyMode.PEAR) {
            updateIntensityInfo(this);
        }
    }

    public void setBananaIntensity(float bananaIntensity) {
        this.bananaIntensity = bananaIntensity;
        if (beautyBodyMode == BeautyBodyMode.BANANA) {
            updateIntensityInfo(this);
        }
    }

    public void setTopIntensity(float topIntensity) {
        this.topIntensity = topIntensity;
        if (beautyBodyMode == BeautyBodyMode.TOP) {
            updateIntensityInfo(this);
        }
    }

    public BeautyBodyIntensityInfo getIntensityInfo() {
        return intensityInfo;
    }

    public float getNatureIntensity() {
        return natureIntensity;
    }

    public float getPearIntensity() {
        return pearIntensity;
    }

    public float getBananaIntensity() {
        return bananaIntensity;
    }

    public float getTopIntensity() {
        return topIntensity;
    }

    public int getBeautyBodyMode() {
        return beautyBodyMode;
    }

    public void setUseOneKey(boolean useOneKey) {
        this.useOneKey = useOneKey;
    }

    public boolean isUseOneKey() {
        return useOneKey;
    }

    /**
     * Assigns the mode field directly instead of through setBeautyBodyMode, so nothing is
     * recomputed. The derived info is copied from u in place, so existing references to it keep
     * seeing current values. targetIndex is left unchanged.
     */
    public void updateIntensities(BeautyBodyEditInfo u) {
        beautyBodyMode = u.beautyBodyMode;

        natureIntensity = u.natureIntensity;
        pearIntensity = u.pearIntensity;
        bananaIntensity = u.bananaIntensity;
        topIntensity = u.topIntensity;

        useOneKey = u.useOneKey;

        intensityInfo.updateIntensities(u.intensityInfo);
    }

    /**
     * The derived info is cloned, so later changes to either object's strengths do not affect the
     * other.
     */
    @Override
    public BeautyBodyEditInfo instanceCopy() {
        BeautyBodyEditInfo i = new BeautyBodyEditInfo();
        i.targetIndex = targetIndex;

        i.beautyBodyMode = beautyBodyMode;

        i.natureIntensity = natureIntensity;
        i.pearIntensity = pearIntensity;
        i.bananaIntensity = bananaIntensity;
        i.topIntensity = topIntensity;

        i.intensityInfo = intensityInfo.instanceCopy();

        i.useOneKey = useOneKey;

        return i;
    }
}
