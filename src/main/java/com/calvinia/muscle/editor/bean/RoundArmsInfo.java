/*
 * Records arm adjustments for one editing round in two lists. Automatic entries are keyed by
 * target index and hold one overall and four per-part intensities plus radii. Manual entries hold
 * a warp grid, rectangle, radian and intensity. instanceCopy and the update methods store element
 * copies, while the get methods return new lists that hold the same elements. isAdjusted asks each
 * element whether any intensity differs from zero.
 */
package com.calvinia.muscle.editor.bean;

import android.graphics.RectF;

import com.calvinia.muscle.editor.model.BaseAutoInfo;
import com.calvinia.muscle.editor.model.image.BaseManualInfo;
import com.calvinia.muscle.editor.model.image.RoundBaseInfo;
import com.calvinia.muscle.editor.view.manualadjust.WarpGrid;

import java.util.ArrayList;
import java.util.List;

public class RoundArmsInfo extends RoundBaseInfo {

    // 可自动
    public final List<AutoInfo> autoInfos = new ArrayList<>(3);
    // 可手动
    public final List<ManualInfo> manualInfos = new ArrayList<>(10);

    @Deprecated
    public RoundArmsInfo() {
    }

    public RoundArmsInfo(int roundId) {
        super(roundId);
    }

    /**
     * Adds the object itself, not a copy, and does not check for a duplicate targetIndex.
     */
    public void addAutoInfo(AutoInfo autoInfo) {
        autoInfos.add(autoInfo);
    }

    public void addManualInfo(ManualInfo manualInfo) {
        manualInfos.add(manualInfo);
    }

    /**
     * Linear search that returns the first entry with that targetIndex, or null when none matches.
     */
    public AutoInfo findAutoInfo(int targetIndex) {
        for (AutoInfo autoInfo : autoInfos) {
            if (autoInfo.targetIndex == targetIndex) {
                return autoInfo;
            }
        }
        return null;
    }

    /**
     * Last entry in list order, or null when the list is empty.
     */
    public ManualInfo findLastManualInfo() {
        if (manualInfos.isEmpty()) {
            return null;
        }
        return manualInfos.get(manualInfos.size() - 1);
    }

    /**
     * Returns a new list, so callers can add or remove entries without touching this object; its
     * elements are still the stored AutoInfo objects, and edits to them apply here.
     */
    public List<AutoInfo> getAutoInfos() {
        return new ArrayList<>(autoInfos);
    }

    public List<ManualInfo> getManualInfos() {
        return new ArrayList<>(manualInfos);
    }

    /**
     * Radii are not consulted, so an entry with all intensities at 0 and allRadius at 0.5 counts
     * as unadjusted.
     */
    public boolean isAdjusted() {
        for (AutoInfo autoInfo : autoInfos) {
            if (autoInfo.isAdjusted()) {
                return true;
            }
        }
        for (ManualInfo manualInfo : manualInfos) {
            if (manualInfo.isAdjusted()) {
                return true;
            }
        }
        return false;
    }

    public boolean isManualEmpty() {
        return manualInfos.isEmpty();
    }

    public boolean isEmpty() {
        return autoInfos.isEmpty() &&
                manualInfos.isEmpty();
    }

    /**
     * A null list leaves the current entries untouched, while an empty list clears them; each
     * element is stored as a copy, so the caller's objects stay separate.
     */
    public void updateAutoInfos(List<AutoInfo> autoInfos) {
        if (autoInfos == null) {
            return;
        }

        this.autoInfos.clear();
        for (AutoInfo autoInfo : autoInfos) {
            this.autoInfos.add(autoInfo.instanceCopy());
        }
    }

    public void updateManualInfos(List<ManualInfo> manualInfos) {
        if (manualInfos == null) {
            return;
        }

        this.manualInfos.clear();
        for (ManualInfo manualInfo : manualInfos) {
            this.manualInfos.add(manualInfo.instanceCopy());
        }
    }

    @Override
    public RoundArmsInfo instanceCopy() {
        RoundArmsInfo bean = new RoundArmsInfo(roundId);
        for (AutoInfo autoInfo : autoInfos) {
            bean.autoInfos.add(autoInfo.instanceCopy());
        }
        for (ManualInfo manualInfo : manualInfos) {
            bean.manualInfos.add(manualInfo.instanceCopy());
        }
        return bean;
    }

    /**
     * One automatic adjustment per target: allIntensity and allRadius are the shared values, and
     * the four part intensities and two side radii can differ from them.
     */
    public static class AutoInfo extends BaseAutoInfo {
        public float allIntensity;
        public float leftForearmIntensity;
        public float leftUpperarmIntensity;
        public float rightForearmIntensity;
        public float rightUpperarmIntensity;

        public float allRadius = 1.0f;
        public float leftArmRadius = 1.0f;
        public float rightArmRadius = 1.0f;

        @Override
        public AutoInfo instanceCopy() {
            AutoInfo bean = new AutoInfo();
            bean.targetIndex = targetIndex;

            bean.allIntensity = allIntensity;
            bean.leftForearmIntensity = leftForearmIntensity;
            bean.leftUpperarmIntensity = leftUpperarmIntensity;
            bean.rightForearmIntensity = rightForearmIntensity;
            bean.rightUpperarmIntensity = rightUpperarmIntensity;
            bean.allRadius = allRadius;
            bean.leftArmRadius = leftArmRadius;
            bean.rightArmRadius = rightArmRadius;
            return bean;
        }

        /**
         * Uses exact float equality; true right after setIntensitiesToAll, false once any part or
         * side value is changed on its own.
         */
        public boolean isIntensitiesFromAll() {
            return allIntensity == leftForearmIntensity &&
                    allIntensity == leftUpperarmIntensity &&
                    allIntensity == rightForearmIntensity &&
                    allIntensity == rightUpperarmIntensity &&
                    allRadius == leftArmRadius &&
                    allRadius == rightArmRadius;
        }

        public boolean isAdjusted() {
            return Math.abs(allIntensity - 0) > 0.000001f ||
                    Math.abs(leftForearmIntensity - 0) > 0.000001f ||
                    Math.abs(leftUpperarmIntensity - 0) > 0.000001f ||
                    Math.abs(rightForearmIntensity - 0) > 0.000001f ||
                    Math.abs(rightUpperarmIntensity - 0) > 0.000001f;
        }

        /**
         * True when either side radius is positive; allRadius is not checked.
         */
        public boolean radiusValid() {
            return leftArmRadius > 0 || rightArmRadius > 0;
        }

        public void setIntensitiesToAll() {
            leftForearmIntensity = allIntensity;
            leftUpperarmIntensity = allIntensity;
            rightForearmIntensity = allIntensity;
            rightUpperarmIntensity = allIntensity;

            leftArmRadius = allRadius;
            rightArmRadius = allRadius;
        }

        /**
         * Copies all eight values from the argument but keeps this entry's targetIndex; a null
         * argument throws NullPointerException.
         */
        public void updateIntensity(AutoInfo autoInfo) {
            allIntensity = autoInfo.allIntensity;
            leftForearmIntensity = autoInfo.leftForearmIntensity;
            leftUpperarmIntensity = autoInfo.leftUpperarmIntensity;
            rightForearmIntensity = autoInfo.rightForearmIntensity;
            rightUpperarmIntensity = autoInfo.rightUpperarmIntensity;

            allRadius = autoInfo.allRadius;
            leftArmRadius = autoInfo.leftArmRadius;
            rightArmRadius = autoInfo.rightArmRadius;
        }
    }

    public static class ManualInfo extends BaseManualInfo {
        public float radian;
        public RectF slimRect = new RectF();
        public WarpGrid controlPos;
        public float intensity;

        public boolean isAdjusted() {
            return Math.abs(intensity - 0) > 1e-6f;
        }

        /**
         * slimRect is copied by value into the copy's own RectF, controlPos goes through
         * WarpGrid.copy, and a null controlPos stays null; only the four fields declared here are
         * assigned.
         */
        @Override
        public ManualInfo instanceCopy() {
            ManualInfo bean = new ManualInfo();
            bean.controlPos = controlPos != null ? controlPos.copy() : null;
            bean.slimRect.set(slimRect);
            bean.radian = radian;
            bean.intensity = intensity;
            return bean;
        }
    }

}
