/*
 * Holds one editing round's per-person beauty settings as a list of PersonBeauty entries matched
 * by targetIndex, plus a menuId. addPersonInfo stores entries by reference, so a caller that keeps
 * the added object still sees its later edits through this round. The two update methods and
 * instanceCopy store deep copies instead. PersonBeauty holds the intensity values and provides
 * checks to compare two entries, to tell whether any value is set, and to keep only the values
 * that differ from another entry.
 */
package com.calvinia.muscle.editor.model.image;

import com.calvinia.muscle.editor.render.util.FloatUtils;

import java.util.ArrayList;
import java.util.List;

public class RoundBeautyInfo extends RoundBaseInfo {
    /**
     * Capacity 3 is only the initial size, and the list grows past it. Order is insertion order,
     * and nothing prevents two entries with the same targetIndex.
     */
    public final List<PersonBeauty> personInfos = new ArrayList<>(3);
    /**
     * Starts at -1. Neither instanceCopy nor the update methods touch it, so a copy made by
     * instanceCopy always has -1.
     */
    public int menuId = -1;

    @Deprecated
    public RoundBeautyInfo() {
        super();
    }

    public RoundBeautyInfo(int roundId) {
        super(roundId);
    }

    /**
     * Stores the given object itself, with no copy and no check for an existing entry with the
     * same targetIndex.
     */
    public void addPersonInfo(PersonBeauty info) {
        personInfos.add(info);
    }

    /**
     * Scans the list and returns the first entry whose targetIndex matches, or null when none
     * does. When indexes repeat, the later entries are never returned.
     */
    public PersonBeauty findPersonInfos(int targetIndex) {
        for (PersonBeauty info : personInfos) {
            if (info.targetIndex == targetIndex) {
                return info;
            }
        }
        return null;
    }

    /**
     * Returns a new list, so callers can add or remove without changing this round. The
     * PersonBeauty objects inside are the same instances, and edits to them show here.
     */
    public List<PersonBeauty> getPersonInfos() {
        return new ArrayList<>(personInfos);
    }

    public boolean isEmpty() {
        return personInfos.isEmpty();
    }

    /**
     * Replaces all entries with deep copies of the other round's entries. A null argument leaves
     * this round unchanged, while a round with no entries clears this one. roundId and menuId are
     * not changed.
     */
    public void updateBeautyInfo(RoundBeautyInfo beautyInfo) {
        if (beautyInfo == null) return;
        personInfos.clear();
        for (PersonBeauty beauty : beautyInfo.personInfos) {
            personInfos.add(beauty.instanceCopy());
        }
    }

    /**
     * Does the same replacement as updateBeautyInfo but from a plain list. Null is ignored, an
     * empty list clears all entries, and a null element throws when instanceCopy is called on it.
     */
    public void updatePersonInfos(List<PersonBeauty> beauties) {
        if (beauties == null) return;
        personInfos.clear();
        for (PersonBeauty beauty : beauties) {
            personInfos.add(beauty.instanceCopy());
        }
    }

    @Override
    public RoundBeautyInfo instanceCopy() {
        // The copy keeps roundId and deep-copies each entry, so later edits to either round do not
        // reach the other.
        RoundBeautyInfo copy = new RoundBeautyInfo(roundId);
        for (PersonBeauty beauty : personInfos) {
            copy.personInfos.add(beauty.instanceCopy());
        }
        return copy;
    }

    /**
     * Holds one person's beauty values, matched to a person by the inherited targetIndex.
     */
    public static class PersonBeauty extends BaseAutoInfo {

        public float smoothIntensity;//磨皮
        public float teethIntensity;//牙齿美白
        public float eyebagIntensity;//黑眼圈
        public float nasolabialIntensity;//法令纹
        public float skinTextureIntensity;//肤质提亮
        public float matteIntensity;//磨砂
        public float acneIntensity;//祛痘
        public float moleIntensity;//祛痣
        public float highlightIntensity;//高光
        public float evenIntensity;//肤色均匀
        public float eyesBrightenIntensity;//亮眼
        public float lipsBrightenIntensity;//亮唇
        public float blurIntensity;//毛玻璃
        public float skinIntensity;//肤色
        public float tuningIntensity;

        /**
         * When this flag is set, isAdjusted returns true even if every intensity is zero.
         * intensitiesSame ignores it.
         */
        public boolean usedOneKey;

        /**
         * Returns true when any of smooth, skin texture, acne, even or blur is above zero. The
         * other ten values never affect the answer: teethIntensity 0.8 alone gives false, while
         * acneIntensity 0.1 gives true.
         */
        public boolean hasTimeConsumingParams() {
            if (smoothIntensity > 0 ||
                    skinTextureIntensity > 0 ||
                    acneIntensity > 0 ||
                    evenIntensity > 0 ||
                    blurIntensity > 0) {
                return true;
            }
            return false;
        }

        /**
         * Compares all fifteen intensities through FloatUtils.isSame and stops at the first
         * mismatch. targetIndex and usedOneKey are not compared, and a null other throws
         * NullPointerException.
         */
        public boolean intensitiesSame(PersonBeauty other) {
            return FloatUtils.isSame(smoothIntensity, other.smoothIntensity)
                    && FloatUtils.isSame(teethIntensity, other.teethIntensity)
                    && FloatUtils.isSame(eyebagIntensity, other.eyebagIntensity)
                    && FloatUtils.isSame(nasolabialIntensity, other.nasolabialIntensity)
                    && FloatUtils.isSame(skinTextureIntensity, other.skinTextureIntensity)
                    && FloatUtils.isSame(evenIntensity, other.evenIntensity)
                    && FloatUtils.isSame(matteIntensity, other.matteIntensity)
                    && FloatUtils.isSame(acneIntensity, other.acneIntensity)
                    && FloatUtils.isSame(moleIntensity, other.moleIntensity)
                    && FloatUtils.isSame(highlightIntensity, other.highlightIntensity)
                    && FloatUtils.isSame(lipsBrightenIntensity, other.lipsBrightenIntensity)
                    && FloatUtils.isSame(eyesBrightenIntensity, other.eyesBrightenIntensity)
                    && FloatUtils.isSame(blurIntensity, other.blurIntensity)
                    && FloatUtils.isSame(skinIntensity, other.skinIntensity)
                    && FloatUtils.isSame(tuningIntensity, other.tuningIntensity);
        }

        /**
         * Any positive intensity counts. skinIntensity counts for any value FloatUtils.notEqual
         * finds different from zero, so skinIntensity -0.2 is adjusted while teethIntensity -0.2
         * alone is not.
         */
        public boolean isAdjusted() {
            return usedOneKey
                    || smoothIntensity > 0 || teethIntensity > 0
                    || eyebagIntensity > 0 || nasolabialIntensity > 0
                    || skinTextureIntensity > 0 || evenIntensity > 0
                    || matteIntensity > 0 || acneIntensity > 0
                    || moleIntensity > 0 || highlightIntensity > 0
                    || eyesBrightenIntensity > 0 || lipsBrightenIntensity > 0
                    || blurIntensity > 0 || FloatUtils.notEqual(skinIntensity, 0f) || tuningIntensity > 0;
        }

        /**
         * Takes usedOneKey from other, then zeroes each intensity that exactly equals other's
         * value (plain ==, not FloatUtils) and keeps it otherwise. Smooth 0.5 against 0.5 becomes
         * 0, and 0.5 against 0.4 stays 0.5. targetIndex is untouched.
         */
        public void setIntensitiesIfUnequals(PersonBeauty other) {
            usedOneKey = other.usedOneKey;
            smoothIntensity = other.smoothIntensity == smoothIntensity ? 0 : smoothIntensity;
            teethIntensity = other.teethIntensity == teethIntensity ? 0 : teethIntensity;
            eyebagIntensity = other.eyebagIntensity == eyebagIntensity ? 0 : eyebagIntensity;
            nasolabialIntensity = other.nasolabialIntensity == nasolabialIntensity ? 0 : nasolabialIntensity;
            skinTextureIntensity = other.skinTextureIntensity == skinTextureIntensity ? 0 : skinTextureIntensity;
            evenIntensity = other.evenIntensity == evenIntensity ? 0 : evenIntensity;
            matteIntensity = other.matteIntensity == matteIntensity ? 0 : matteIntensity;
            acneIntensity = other.acneIntensity == acneIntensity ? 0 : acneIntensity;
            moleIntensity = other.moleIntensity == moleIntensity ? 0 : moleIntensity;
            highlightIntensity = other.highlightIntensity == highlightIntensity ? 0 : highlightIntensity;
            lipsBrightenIntensity = other.lipsBrightenIntensity == lipsBrightenIntensity ? 0 : lipsBrightenIntensity;
            eyesBrightenIntensity = other.eyesBrightenIntensity == eyesBrightenIntensity ? 0 : eyesBrightenIntensity;
            blurIntensity = other.blurIntensity == blurIntensity ? 0 : blurIntensity;
            skinIntensity = other.skinIntensity == skinIntensity ? 0 : skinIntensity;
            tuningIntensity = other.tuningIntensity == tuningIntensity ? 0 : tuningIntensity;
        }

        @Override
        public PersonBeauty instanceCopy() {
            // Copies targetIndex, all fifteen intensities and usedOneKey into a fresh entry. Any
            // field not listed here keeps its default value in the copy.
            PersonBeauty copy = new PersonBeauty();
            copy.targetIndex = targetIndex;
            copy.smoothIntensity = smoothIntensity;
            copy.teethIntensity = teethIntensity;
            copy.eyebagIntensity = eyebagIntensity;
            copy.nasolabialIntensity = nasolabialIntensity;
            copy.skinTextureIntensity = skinTextureIntensity;
            copy.matteIntensity = matteIntensity;
            copy.acneIntensity = acneIntensity;
            copy.moleIntensity = moleIntensity;
            copy.highlightIntensity = highlightIntensity;
            copy.evenIntensity = evenIntensity;
            copy.eyesBrightenIntensity = eyesBrightenIntensity;
            copy.lipsBrightenIntensity = lipsBrightenIntensity;
            copy.blurIntensity = blurIntensity;
            copy.skinIntensity = skinIntensity;
            copy.tuningIntensity = tuningIntensity;
            copy.usedOneKey = usedOneKey;
            return copy;
        }
    }
}
