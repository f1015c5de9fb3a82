/*
 * Holds one round's hip-reshaping records: automatic left and right intensities per target, and
 * manual records that add a placement given by center, radian, width and height. Manual records
 * are kept in insertion order, and findLastManualInfo returns the newest one. updateAutoInfos,
 * updateManualInfos and instanceCopy build copies, while the add methods store the passed objects.
 */
package com.calvinia.muscle.editor.model.image;

import java.util.ArrayList;
import java.util.List;

public class RoundHipInfo extends RoundBaseInfo {
    public static class ManualInfo extends BaseManualInfo {
        public float leftIntensity = 0f;
        public float rightIntensity = 0f;
        public float centerX;
        public float centerY;
        public float radian;
        public float width;
        public float height;

        public boolean adjusted() {
            // Uses exact comparison, so any non-zero value counts as adjusted; Float.compare also
            // orders -0f below 0f, so a -0f intensity reads as adjusted.
            return Float.compare(leftIntensity, 0f) != 0 || Float.compare(rightIntensity, 0f) != 0;
        }

        @Override
        public ManualInfo instanceCopy() {
            ManualInfo copy = new ManualInfo();
            copy.leftIntensity = leftIntensity;
            copy.rightIntensity = rightIntensity;
            copy.centerX = centerX;
            copy.centerY = centerY;
            copy.radian = radian;
            copy.width = width;
            copy.height = height;
            return copy;
        }
    }

    public static class AutoInfo extends BaseAutoInfo {
        public float leftIntensity = 0f;
        public float rightIntensity = 0f;

        public boolean adjusted() {
            // Same exact check as the manual record: any non-zero intensity, including -0f, counts
            // as adjusted.
            return Float.compare(leftIntensity, 0f) != 0 || Float.compare(rightIntensity, 0f) != 0;
        }

        @Override
        public AutoInfo instanceCopy() {
            AutoInfo copy = new AutoInfo();
            copy.targetIndex = targetIndex;
            copy.leftIntensity = leftIntensity;
            copy.rightIntensity = rightIntensity;
            return copy;
        }
    }

    // 结构记录数据
    public final List<AutoInfo> autoInfos = new ArrayList<>();
    public final List<ManualInfo> manualInfos = new ArrayList<>();

    @Deprecated
    public RoundHipInfo() {
    }

    public RoundHipInfo(int roundId) {
        super(roundId);
    }

    /**
     * A null argument is ignored; an empty list clears the stored records.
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

    /**
     * Returns the first record with a matching targetIndex, or null.
     */
    public AutoInfo findAutoInfo(int targetIndex) {
        for (AutoInfo autoInfo : autoInfos) {
            if (autoInfo.targetIndex == targetIndex) {
                return autoInfo;
            }
        }
        return null;
    }

    public void addAutoInfo(AutoInfo autoInfo) {
        this.autoInfos.add(autoInfo);
    }

    public void addManualInfo(ManualInfo manualInfo) {
        this.manualInfos.add(manualInfo);
    }

    /**
     * Returns the newest manual record, or null when none exists.
     */
    public ManualInfo findLastManualInfo() {
        return manualInfos.isEmpty() ? null : manualInfos.get(manualInfos.size() - 1);
    }

    public List<AutoInfo> getAutoInfos() {
        return new ArrayList<>(autoInfos);
    }

    public List<ManualInfo> getManualInfos() {
        return new ArrayList<>(manualInfos);
    }

    /**
     * True only when both the auto list and the manual list are empty.
     */
    public boolean isEmpty() {
        return autoInfos.isEmpty() && manualInfos.isEmpty();
    }

    public boolean isManualEmpty() {
        return manualInfos.isEmpty();
    }

    @Override
    public RoundHipInfo instanceCopy() {
        // Builds a deep copy: every auto and manual record is copied through its own instanceCopy.
        RoundHipInfo copy = new RoundHipInfo(roundId);
        for (AutoInfo autoInfo : autoInfos) {
            copy.autoInfos.add(autoInfo.instanceCopy());
        }
        for (ManualInfo manualInfo : manualInfos) {
            copy.manualInfos.add(manualInfo.instanceCopy());
        }
        return copy;
    }
}
