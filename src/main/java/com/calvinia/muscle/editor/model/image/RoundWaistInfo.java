/*
 * Waist-slimming settings for one round: AutoSlim entries per person keyed by targetIndex, an
 * ordered list of ManualSlim edits, and an auto flag that starts true. The update methods and
 * instanceCopy store deep copies; the add methods store the given object, and the get methods
 * return new lists of the same objects. AutoSlim counts as used when any of its intensities is not
 * approximately zero, and ManualSlim counts as adjusted when its intensity leaves a small band
 * around zero.
 */
package com.calvinia.muscle.editor.model.image;

import android.graphics.RectF;

import com.calvinia.muscle.editor.render.util.FloatUtils;
import com.calvinia.muscle.editor.view.manualadjust.WarpGrid;

import java.util.ArrayList;
import java.util.List;

/**
 * @describe 瘦腰：自动+手动调节的瘦腰阈值
 */
public class RoundWaistInfo extends RoundBaseInfo {

    /**
     * Final lists that are cleared and refilled rather than replaced; 3 and 10 are starting
     * capacities, not limits.
     */
    public final List<AutoSlim> autoInfos = new ArrayList<>(3);
    public final List<ManualSlim> manualInfos = new ArrayList<>(10);
    public boolean auto = true;

    /**
     * @describe 请使用{@link #RoundWaistInfo(int)}
     */
    @Deprecated
    public RoundWaistInfo() {
    }

    public RoundWaistInfo(int roundId) {
        super(roundId);
    }

    public boolean isEmpty() {
        // isInfosEmpty makes the same check.
        return autoInfos.isEmpty() && manualInfos.isEmpty();
    }

    public void addAutoInfo(AutoSlim info) {
        autoInfos.add(info);
    }

    /**
     * Returns the first entry with this targetIndex, or null.
     */
    public AutoSlim findAutoInfo(int targetIndex) {
        for (AutoSlim autoInfo : autoInfos) {
            if (autoInfo.targetIndex == targetIndex) {
                return autoInfo;
            }
        }
        return null;
    }

    /**
     * A null argument leaves the list unchanged; an empty list clears it.
     */
    public void updateAutoInfos(List<AutoSlim> infos) {
        if (infos == null) {
            return;
        }
        autoInfos.clear();
        for (AutoSlim info : infos) {
            autoInfos.add(info.instanceCopy());
        }
    }

    public List<AutoSlim> getAutoInfos() {
        return new ArrayList<>(autoInfos);
    }

    public void addManualInfo(ManualSlim info) {
        manualInfos.add(info);
    }

    public ManualSlim findLastManualInfo() {
        // The live last manual edit, not a copy; null when there is none.
        return manualInfos.isEmpty() ? null : manualInfos.get(manualInfos.size() - 1);
    }

    public void updateManualInfos(List<ManualSlim> infos) {
        if (infos == null) {
            return;
        }
        this.manualInfos.clear();
        for (ManualSlim info : infos) {
            this.manualInfos.add(info.instanceCopy());
        }
    }

    public List<ManualSlim> getManualInfos() {
        return new ArrayList<>(manualInfos);
    }

    public boolean isInfosEmpty() {
        return autoInfos.isEmpty() && manualInfos.isEmpty();
    }

    public boolean isManualEmpty() {
        return manualInfos.isEmpty();
    }

    /**
     * @describe 瘦腰：自动调节参数
     */
    public static class AutoSlim extends BaseAutoInfo {

        /**
         * Four slots by default; setAutoIntensity can store an array of any length, and usedAuto
         * and instanceCopy follow whatever array is stored.
         */
        private float[] autoIntensity = new float[4];
        private int autoMode;

        public AutoSlim() {
        }

        public boolean usedAuto() {
            boolean usedAuto = false;
            // Keeps scanning after a hit; the result is true if any element is not approximately
            // zero, and false for an all-zero or empty array.
            for (float value : autoIntensity) {
                if (!FloatUtils.isApproxEqual(value, 0f)) {
                    usedAuto = true;
                }
            }
            return usedAuto;
        }

        public float[] getAutoIntensity() {
            // Returns the stored array, so writes through it change this entry.
            return autoIntensity;
        }

        public void setAutoMode(int autoMode) {
            this.autoMode = autoMode;
        }

        public int getAutoMode() {
            return autoMode;
        }

        public void setAutoIntensity(float[] autoIntensity) {
            this.autoIntensity = autoIntensity;
        }

        @Override
        public AutoSlim instanceCopy() {
            AutoSlim slim = new AutoSlim();
            slim.targetIndex = this.targetIndex;
            slim.autoIntensity = this.autoIntensity.clone();
            slim.autoMode = this.autoMode;
            return slim;
        }
    }

    /**
     * @describe 瘦腰：手动调节参数
     */
    public static class ManualSlim extends BaseManualInfo {

        public WarpGrid controlPos;//控制点位置
        public float intensity;//强度
        public float radian;//弧度
        public RectF slimRect = new RectF();//选取位置

        public ManualSlim() {
        }

        public boolean adjusted() {
            // Tolerance 0.000001: an intensity of 0.0000005 counts as not adjusted, 0.00001 counts
            // as adjusted.
            return Math.abs(intensity - 0f) > 0.000001f;
        }

        @Override
        public ManualSlim instanceCopy() {
            ManualSlim info = new ManualSlim();
            // controlPos is copied only when present; the slimRect values are copied into the new
            // object's own RectF.
            info.controlPos = this.controlPos != null ? this.controlPos.copy() : null;
            info.slimRect.set(slimRect);
            info.radian = radian;
            info.intensity = intensity;
            return info;
        }
    }

    @Override
    public RoundWaistInfo instanceCopy() {
        // Copies both lists entry by entry, then the auto flag.
        RoundWaistInfo info = new RoundWaistInfo(roundId);
        for (AutoSlim autoInfo : autoInfos) {
            info.autoInfos.add(autoInfo.instanceCopy());
        }
        for (ManualSlim manualInfo : manualInfos) {
            info.manualInfos.add(manualInfo.instanceCopy());
        }
        info.auto = auto;
        return info;
    }
}
