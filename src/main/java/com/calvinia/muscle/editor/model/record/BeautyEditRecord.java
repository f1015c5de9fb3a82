/*
 * Records the beauty slider intensities for one edit step; the public fields and the no-argument
 * constructor let Jackson write and read it. Methods marked JsonIgnore derive answers from the
 * fields without being serialized: whether face detection is needed, whether any setting does not
 * apply to video, and whether two records match.
 */
package com.calvinia.muscle.editor.model.record;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvinia.muscle.editor.util.GeometryUtils;

public class BeautyEditRecord extends BaseEditRecord {
    public boolean usedOneKey;

    public float smoothIntensity;
    public float teethIntensity;
    public float eyebagIntensity;
    public float nasolabialIntensity;
    public float skinTextureIntensity;
    public float matteIntensity;
    public float acneIntensity;
    public float evenIntensity;
    public float moleIntensity;
    public float highlightIntensity;
    public float eyeBrightenIntensity;
    public float lipsBrightenIntensity;
    public float blurIntensity;
    public float skinIntensity;
    public float tuningIntensity;

    public BeautyEditRecord() {
    }

    /**
     * Records created here get version 1.
     */
    public BeautyEditRecord(String cover, long createTime) {
        super(1, cover, createTime);
    }

    @JsonIgnore
    public boolean needIdentify() {
        // Returns true if any of these 12 intensities is above 0. usedOneKey, moleIntensity,
        // skinIntensity and tuningIntensity do not affect the result.
        return smoothIntensity > 0
                || teethIntensity > 0
                || eyebagIntensity > 0
                || nasolabialIntensity > 0
                || skinTextureIntensity > 0
                || matteIntensity > 0
                || acneIntensity > 0
                || highlightIntensity > 0
                || evenIntensity > 0
                || eyeBrightenIntensity > 0
                || lipsBrightenIntensity > 0
                || blurIntensity > 0;
    }

    @JsonIgnore
    public boolean paramsInapplicableVideo() {
        // True when acne, even or blur intensity is set, which are the settings treated as not
        // applicable to video.
        return acneIntensity > 0 || evenIntensity > 0 || blurIntensity > 0;
    }

    @JsonIgnore
    @Override
    public boolean same(BaseEditRecord record) {
        // A null record or a record of another type is never the same.
        if (!(record instanceof BeautyEditRecord)) return false;
        BeautyEditRecord other = (BeautyEditRecord) record;
        // usedOneKey must match exactly; floats are compared with GeometryUtils.isApproxEqual, so
        // tiny differences from slider rounding still count as the same.
        return this.usedOneKey == other.usedOneKey
                && GeometryUtils.isApproxEqual(this.smoothIntensity, other.smoothIntensity)
                && GeometryUtils.isApproxEqual(this.teethIntensity, other.teethIntensity)
                && GeometryUtils.isApproxEqual(this.eyebagIntensity, other.eyebagIntensity)
                && GeometryUtils.isApproxEqual(this.nasolabialIntensity, other.nasolabialIntensity)
                && GeometryUtils.isApproxEqual(this.skinTextureIntensity, other.skinTextureIntensity)
                && GeometryUtils.isApproxEqual(this.matteIntensity, other.matteIntensity)
                && GeometryUtils.isApproxEqual(this.acneIntensity, other.acneIntensity)
                && GeometryUtils.isApproxEqual(this.evenIntensity, other.evenIntensity)
                && GeometryUtils.isApproxEqual(this.highlightIntensity, other.highlightIntensity)
                && GeometryUtils.isApproxEqual(this.eyeBrightenIntensity, other.eyeBrightenIntensity)
                && GeometryUtils.isApproxEqual(this.lipsBrightenIntensity, other.lipsBrightenIntensity)
                && GeometryUtils.isApproxEqual(this.blurIntensity, other.blurIntensity)
                && GeometryUtils.isApproxEqual(this.skinIntensity, other.skinIntensity)
                && GeometryUtils.isApproxEqual(this.tuningIntensity, other.tuningIntensity);
    }
}
