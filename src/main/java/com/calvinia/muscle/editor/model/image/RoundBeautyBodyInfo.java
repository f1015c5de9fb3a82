/*
 * Keeps one round's body-shaping data as a list of per-person entries, looked up by targetIndex.
 * Each PersonBodyInfo stores one strength per body mode plus a mode selector. getIntensity and
 * isAdjusted read only the selected mode's strength, and the setters pass the object to
 * BeautyBodyConst.calRealBeautyParams when the selected mode's strength or the mode itself
 * changes. updateBodyInfo, updatePersonInfos and instanceCopy rebuild the list from copies, while
 * getPersonInfos shares the entries.
 */
package com.calvinia.muscle.editor.model.image;

import com.calvinia.muscle.editor.model.BeautyBodyConst;
import com.calvinia.muscle.editor.model.BeautyBodyIntensityInfo;
import com.calvinia.muscle.editor.model.BeautyBodyMode;
import com.calvinia.muscle.editor.util.GeometryUtils;

import java.util.ArrayList;
import java.util.List;

public class RoundBeautyBodyInfo extends RoundBaseInfo {

    public final List<PersonBodyInfo> personInfos = new ArrayList<>();//一轮编辑里面的各个人像的美体数据

    @Deprecated
    public RoundBeautyBodyInfo() {
        
    }

    public RoundBeautyBodyInfo(int roundId) {
        super(roundId);
    }

    public void addPersonInfo(PersonBodyInfo personBodyInfo) {
        // There is no check for an existing entry with the same targetIndex. If one exists,
        // findPersonInfos keeps returning the earlier one.
        personInfos.add(personBodyInfo);
    }

    /**
     * 如果没有建立某人的信息，返回的是空
     * @param targetIndex 人像的序号
     * @return 某人的信息或者空
     */
    public PersonBodyInfo findPersonInfos(int targetIndex) {
        for (PersonBodyInfo info : personInfos) {
            if (info.targetIndex == targetIndex) {
                return info;
            }
        }

        return null;
    }

    public List<PersonBodyInfo> getPersonInfos() {
        // A new list holding the same PersonBodyInfo objects: changing an entry changes this
        // round, but adding to the returned list does not.
        return new ArrayList<>(personInfos);
    }

    public void updateBodyInfo(RoundBeautyBodyInfo info) {
        // A null argument leaves the list untouched. roundId is not changed.
        if (info == null) return;

        personInfos.clear();
        for (PersonBodyInfo bodyInfo : info.personInfos) {
            personInfos.add(bodyInfo.instanceCopy());
        }
    }

    public void updatePersonInfos(List<PersonBodyInfo> infos) {
        if (infos == null) return;

        personInfos.clear();
        for (PersonBodyInfo bodyInfo : infos) {
            personInfos.add(bodyInfo.instanceCopy());
        }
    }

    @Override
    public RoundBeautyBodyInfo instanceCopy() {
        RoundBeautyBodyInfo copy = new RoundBeautyBodyInfo(roundId);
        for (PersonBodyInfo bodyInfo : personInfos) {
            copy.personInfos.add(bodyInfo.instanceCopy());
        }
        return copy;
    }

    public static class PersonBodyInfo extends BaseAutoInfo{

        // 1 自然，2 梨形，3 香蕉形，4 上广形
        @BeautyBodyMode
        public int beautyBodyMode = 0;
        public float natureIntensity; // 自然
        public float pearIntensity; // 梨形
        public float bananaIntensity; // 香蕉形
        public float topIntensity; // 上广形

        /**
         * Per-person data that instanceCopy duplicates and updateIntensities pushes into its
         * target.
         */
        private BeautyBodyIntensityInfo intensityInfo = new BeautyBodyIntensityInfo();

        private void updateIntensityInfo(PersonBodyInfo info) {
            // Each caller passes this, so the method works on its own object.
            BeautyBodyConst.calRealBeautyParams(info);
        }

        public float getBananaIntensity() {
            return bananaIntensity;
        }

        public int getBeautyBodyMode() {
            return beautyBodyMode;
        }

        public float getIntensity() {
            // Modes 1 to 4 select nature, pear, banana and top. Any other value, including the
            // initial 0, gives 0f.
            switch (beautyBodyMode) {
                case 1:
                    return natureIntensity;
                case 2:
                    return pearIntensity;
                case 3:
                    return bananaIntensity;
                case 4:
                    return topIntensity;
                default:
                    return 0f;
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

        public float getTopIntensity() {
            return topIntensity;
        }

        public boolean isAdjusted() {
            // && binds tighter than ||, so each line pairs one mode with its own strength.
            // Example: mode 2 with pearIntensity 0.5 and natureIntensity 0 gives true, while mode
            // 1 with the same values gives false, because only natureIntensity is read.
            return beautyBodyMode == 1 && GeometryUtils.isNotApproxEqual(natureIntensity, 0f)
                    || beautyBodyMode == 2 && GeometryUtils.isNotApproxEqual(pearIntensity, 0f)
                    || beautyBodyMode == 3 && GeometryUtils.isNotApproxEqual(bananaIntensity, 0f)
                    || beautyBodyMode == 4 && GeometryUtils.isNotApproxEqual(topIntensity, 0f);
        }

        public void setBananaIntensity(float bananaIntensity) {
            this.bananaIntensity = bananaIntensity;
            // The value is always stored, but the recompute runs only when banana is the active
            // mode. The other setters follow the same rule for their own modes.
            if (beautyBodyMode == 3) {
                updateIntensityInfo(this);
            }
        }

        public void setBeautyBodyMode(@BeautyBodyMode int beautyBodyMode) {
            // Setting the same mode again skips the recompute.
            if (this.beautyBodyMode != beautyBodyMode) {
                this.beautyBodyMode = beautyBodyMode;
                updateIntensityInfo(this);
            }
        }

        public void setNatureIntensity(float natureIntensity) {
            this.natureIntensity = natureIntensity;
            if (beautyBodyMode == 1) {
                updateIntensityInfo(this);
            }
        }

        public void setPearIntensity(float pearIntensity) {
            this.pearIntensity = pearIntensity;
            if (beautyBodyMode == 2) {
                updateIntensityInfo(this);
            }
        }

        public void setTopIntensity(float topIntensity) {
            this.topIntensity = topIntensity;
            if (beautyBodyMode == 4) {
                updateIntensityInfo(this);
            }
        }

        public void updateIntensities(PersonBodyInfo personBodyInfo) {
            // Copies from this object into the argument, writing the fields directly so the
            // setters and their recompute do not run. intensityInfo is updated through its own
            // method instead.
            personBodyInfo.beautyBodyMode = beautyBodyMode;

            personBodyInfo.natureIntensity = natureIntensity;
            personBodyInfo.pearIntensity = pearIntensity;
            personBodyInfo.bananaIntensity = bananaIntensity;
            personBodyInfo.topIntensity = topIntensity;

            personBodyInfo.intensityInfo.updateIntensities(this.intensityInfo);
        }

        @Override
        public PersonBodyInfo instanceCopy() {
            PersonBodyInfo copy = new PersonBodyInfo();

            copy.targetIndex = targetIndex;
            copy.beautyBodyMode = beautyBodyMode;
            copy.natureIntensity = natureIntensity;
            copy.pearIntensity = pearIntensity;
            copy.bananaIntensity = bananaIntensity;
            copy.topIntensity = topIntensity;
            // intensityInfo gets its own copy, so the two objects do not share it.
            copy.intensityInfo = intensityInfo.instanceCopy();

            return copy;
        }
    }
}
