/*
 * Stereo settings for one round, one PersonStereo per face matched by targetIndex. Each
 * PersonStereo holds a one-key intensity and six per-region intensities; setAllIntensity and
 * recoverToOneKey push one value into all of them, and isAdjusted and isAdjustedOneKey test the
 * regions. updatePersonInfos and instanceCopy store deep copies, whereas addPersonInfo stores the
 * given object and getPersonInfos returns a new list of the same objects.
 */
package com.calvinia.muscle.editor.model.image;

import java.util.ArrayList;
import java.util.List;

public class RoundStereoInfo extends RoundBaseInfo {

    /**
     * Final, so it is cleared and refilled rather than replaced; 3 is only the starting capacity.
     */
    public final List<PersonStereo> personInfos = new ArrayList<>(3);
    public int menuId = -1;

    @Deprecated
    public RoundStereoInfo() {
    }

    public RoundStereoInfo(int roundId) {
        super(roundId);
    }

    public void updatePersonInfos(List<PersonStereo> personInfos) {
        if (personInfos == null) {
            return;
        }

        // A null argument returned above leaves the list untouched; otherwise old entries are
        // dropped and each new one is copied, so later changes by the caller do not leak in.
        this.personInfos.clear();
        for (PersonStereo stereo : personInfos) {
            this.personInfos.add(stereo.instanceCopy());
        }
    }

    @Override
    public RoundStereoInfo instanceCopy() {
        // The copy keeps menuId at its default of -1 and gets its own PersonStereo copies.
        RoundStereoInfo info = new RoundStereoInfo(roundId);
        for (PersonStereo stereo : personInfos) {
            info.personInfos.add(stereo.instanceCopy());
        }
        return info;
    }

    /**
     * @describe 立体：每张脸的参数
     */
    public static class PersonStereo extends BaseAutoInfo {

        public float oneKeyIntensity;//一键调节百分比
        public float foreheadIntensity;//调节眉骨百分比
        public float cheekIntensity;//调节眼睛下面部位百分比
        public float browIntensity;//调节眉毛百分比
        public float noseIntensity;//调节鼻子、鼻翼
        public float mouthIntensity;//调节嘴角微笑
        public float jawIntensity;//调节下颌的百分比

        public PersonStereo() {
        }

        public void recoverToOneKey() {
            // Resets the six regions to the current one-key value; oneKeyIntensity is rewritten
            // with its own value.
            setAllIntensity(oneKeyIntensity);
        }

        public void setAllIntensity(float intensity) {
            this.oneKeyIntensity = intensity;
            this.browIntensity = intensity;
            this.cheekIntensity = intensity;
            this.foreheadIntensity = intensity;
            this.jawIntensity = intensity;
            this.mouthIntensity = intensity;
            this.noseIntensity = intensity;
        }

        @Override
        public PersonStereo instanceCopy() {
            PersonStereo personStereo = new PersonStereo();
            personStereo.targetIndex = targetIndex;
            personStereo.browIntensity = browIntensity;
            personStereo.cheekIntensity = cheekIntensity;
            personStereo.foreheadIntensity = foreheadIntensity;
            personStereo.jawIntensity = jawIntensity;
            personStereo.mouthIntensity = mouthIntensity;
            personStereo.noseIntensity = noseIntensity;
            personStereo.oneKeyIntensity = oneKeyIntensity;
            return personStereo;
        }

        public boolean isAdjusted() {
            // Sums the six regions and leaves oneKeyIntensity out: brow 0.3 with the rest 0 gives
            // 0.3, so true; all zeros gives false.
            return browIntensity + cheekIntensity + foreheadIntensity + jawIntensity +
                    mouthIntensity + noseIntensity > 0.0f;
        }

        public boolean isAdjustedOneKey() {
            float[] intensities = new float[]{browIntensity, cheekIntensity, foreheadIntensity,
                    jawIntensity, mouthIntensity, noseIntensity};
            for (float intensity : intensities) {
                // Exact float comparison: any region that differs from oneKeyIntensity, even by a
                // rounding error, counts as tuned separately.
                if (intensity != oneKeyIntensity) {
                    return true;
                }
            }

            return false;
        }
    }

    public void addPersonInfo(PersonStereo stereo) {
        // Stores the object itself, with no copy and no check for an existing entry with the same
        // targetIndex.
        personInfos.add(stereo);
    }

    public PersonStereo findPersonInfos(int targetIndex) {
        for (PersonStereo personInfo : personInfos) {
            // The first match wins; null when no face has this index.
            if (personInfo.targetIndex == targetIndex) {
                return personInfo;
            }
        }
        return null;
    }

    public List<PersonStereo> getPersonInfos() {
        // New list holding the same PersonStereo objects, so changes to an element reach this
        // round.
        return new ArrayList<>(personInfos);
    }

    public boolean isEmpty() {
        return personInfos.isEmpty();
    }
}
