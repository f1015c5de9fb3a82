/*
 * Holds one face's 3D adjustment strengths: a one-key value plus six per-part values, and the
 * record tied to them. setAllIntensity and recoverToOneKey push one value into every part, the two
 * isAdjusted checks test the parts, and instanceCopy and updateIntensity copy values between
 * instances.
 */
package com.calvinia.muscle.editor.model;

import com.calvinia.muscle.editor.model.record.StereoEditRecord;

/**
 * 面部立体调整的数据信息
 */
public class StereoEditInfo extends BaseEditInfo {

    public float oneKeyIntensity; // 一键强度
    public float browIntensity; // 眉毛强度
    public float cheekIntensity; // 脸颊强度
    public float foreheadIntensity; // 额头强度
    public float jawIntensity; // 下巴强度
    public float mouthIntensity; // 嘴巴强度
    public float noseIntensity; // 鼻子强度
    public StereoEditRecord record; // 当前强度对应的数据记录

    /**
     * 各部位强度之和是否大于0
     * @return 是否做了调整
     */
    public boolean isAdjusted() {
        // The one-key value is left out of the sum. Parts that cancel give false, e.g. brow 0.3
        // and cheek -0.3 with the rest at 0.
        float sum = browIntensity + cheekIntensity + foreheadIntensity + jawIntensity + mouthIntensity + noseIntensity;
        return sum > 0;
    }

    /**
     * 各部位强度中是否有与一键强度不同的
     * @return 是否做了调整
     */
    public boolean isAdjustedOneKey() {
        float[] values = {browIntensity, cheekIntensity, foreheadIntensity, jawIntensity, mouthIntensity, noseIntensity};
        for (float value : values) {
            // Uses exact float comparison, so a part that differs from the one-key value by even
            // the smallest amount counts as adjusted.
            if (value != oneKeyIntensity) return true;
        }

        return false;
    }

    public void recoverToOneKey() {
        setAllIntensity(oneKeyIntensity);
    }

    public void setAllIntensity(float intensity) {
        oneKeyIntensity = intensity;
        browIntensity = intensity;
        cheekIntensity = intensity;
        foreheadIntensity = intensity;
        jawIntensity = intensity;
        mouthIntensity = intensity;
        noseIntensity = intensity;
    }

    public void updateIntensity(StereoEditInfo info) {
        // Copies only the seven strengths. targetIndex and record keep their current values.
        oneKeyIntensity = info.oneKeyIntensity;
        browIntensity = info.browIntensity;
        cheekIntensity = info.cheekIntensity;
        foreheadIntensity = info.foreheadIntensity;
        jawIntensity = info.jawIntensity;
        mouthIntensity = info.mouthIntensity;
        noseIntensity = info.noseIntensity;
    }

    @Override
    public StereoEditInfo instanceCopy() {
        StereoEditInfo copy = new StereoEditInfo();

        copy.targetIndex = targetIndex;
        copy.oneKeyIntensity = oneKeyIntensity;
        copy.browIntensity = browIntensity;
        copy.cheekIntensity = cheekIntensity;
        copy.foreheadIntensity = foreheadIntensity;
        copy.jawIntensity = jawIntensity;
        copy.mouthIntensity = mouthIntensity;
        copy.noseIntensity = noseIntensity;
        // The record reference is shared with the copy, not duplicated.
        copy.record = record;

        return copy;
    }
}
