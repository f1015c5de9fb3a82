/*
 * Records the stereo-shaping intensities for one edit step, a one-key value plus six per-area
 * values, serialized by Jackson through the public fields. same matches records of this type when
 * every intensity is approximately equal, using GeometryUtils.isApproxEqual.
 */
package com.calvinia.muscle.editor.model.record;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvinia.muscle.editor.util.GeometryUtils;

public class StereoEditRecord extends BaseEditRecord {

    public float oneKeyIntensity;
    public float foreheadIntensity;
    public float browIntensity;
    public float mouthIntensity;
    public float jawIntensity;
    public float noseIntensity;
    public float cheekIntensity;

    public StereoEditRecord() {
    }

    public StereoEditRecord(String cover, long createTime) {
        super(1, cover, createTime);
    }

    @JsonIgnore
    @Override
    public boolean same(BaseEditRecord record) {
        // A null record or a record of another type never matches.
        if (!(record instanceof StereoEditRecord)) return false;
        StereoEditRecord other = (StereoEditRecord) record;
        return GeometryUtils.isApproxEqual(this.oneKeyIntensity, other.oneKeyIntensity)
                && GeometryUtils.isApproxEqual(this.browIntensity, other.browIntensity)
                && GeometryUtils.isApproxEqual(this.cheekIntensity, other.cheekIntensity)
                && GeometryUtils.isApproxEqual(this.foreheadIntensity, other.foreheadIntensity)
                && GeometryUtils.isApproxEqual(this.jawIntensity, other.jawIntensity)
                && GeometryUtils.isApproxEqual(this.mouthIntensity, other.mouthIntensity)
                && GeometryUtils.isApproxEqual(this.noseIntensity, other.noseIntensity);
    }
}
