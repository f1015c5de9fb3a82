/*
 * Holds one editing round's chest adjustments as automatic entries matched by targetIndex and
 * manual entries kept in the order they were added. The add methods keep the given objects. The
 * update methods and instanceCopy store deep copies. getAutoInfos returns a new list that still
 * shares the entry objects. Manual entries carry a centre, radius and intensity, plus an optional
 * ManualPos that is copied alongside them.
 */
package com.calvinia.muscle.editor.model.image;

import java.util.ArrayList;
import java.util.List;

public class RoundChestInfo extends RoundBaseInfo {
    /**
     * Initial capacities 4 and 10 only size the backing arrays, and both lists grow as needed.
     */
    public final List<AutoInfo> autoInfos = new ArrayList<>(4);
    public final List<ManualInfo> manualInfos = new ArrayList<>(10);

    @Deprecated
    public RoundChestInfo() {
        super();
    }

    public RoundChestInfo(int roundId) {
        super(roundId);
    }

    public void addAutoInfo(AutoInfo autoInfo) {
        autoInfos.add(autoInfo);
    }

    public void addManualInfo(ManualInfo manualInfo) {
        manualInfos.add(manualInfo);
    }

    /**
     * Scans the list and returns the first match or null. After the first entry with a given
     * targetIndex, any repeats are never returned.
     */
    public AutoInfo findAutoInfo(int targetIndex) {
        for (AutoInfo info : autoInfos) {
            if (info.targetIndex == targetIndex) {
                return info;
            }
        }
        return null;
    }

    /**
     * Returns the last element of the manual list, or null when it is empty.
     */
    public ManualInfo findLastManualInfo() {
        return manualInfos.isEmpty() ? null : manualInfos.get(manualInfos.size() - 1);
    }

    public List<AutoInfo> getAutoInfos() {
        return new ArrayList<>(autoInfos);
    }

    /**
     * Null leaves the auto list unchanged. Otherwise the list is rebuilt from copies, so the
     * caller's list and entries stay separate from this round.
     */
    public void updateAutoInfos(List<AutoInfo> autoInfoList) {
        if (autoInfoList == null) return;
        autoInfos.clear();
        for (AutoInfo autoInfo : autoInfoList) {
            autoInfos.add(autoInfo.instanceCopy());
        }
    }

    /**
     * Applies the same rules to the manual list: null is ignored and an empty list clears it.
     */
    public void updateManualInfos(List<ManualInfo> manualInfoList) {
        if (manualInfoList == null) return;
        manualInfos.clear();
        for (ManualInfo manualInfo : manualInfoList) {
            manualInfos.add(manualInfo.instanceCopy());
        }
    }

    @Override
    public RoundChestInfo instanceCopy() {
        // Indexed loops copy each entry, in order, into a new round that takes only roundId from
        // this one.
        RoundChestInfo copy = new RoundChestInfo(roundId);
        for (int i = 0; i < autoInfos.size(); i++) {
            AutoInfo autoInfo = autoInfos.get(i);
            copy.autoInfos.add(autoInfo.instanceCopy());
        }
        for (int i = 0; i < manualInfos.size(); i++) {
            ManualInfo manualInfo = manualInfos.get(i);
            copy.manualInfos.add(manualInfo.instanceCopy());
        }
        return copy;
    }

    public static class AutoInfo extends BaseAutoInfo {
        public float intensity;

        @Override
        public AutoInfo instanceCopy() {
            // Built with the no-argument constructor, so targetIndex has to be set explicitly, as
            // the next lines do.
            AutoInfo copy = new AutoInfo();
            copy.intensity = this.intensity;
            copy.targetIndex = this.targetIndex;
            return copy;
        }
    }

    public static class ManualInfo extends BaseManualInfo {
        public float centerX;
        public float centerY;
        public float radius;
        public float intensity; //强度
        public ManualPos pos;

        public boolean isAdjusted() {
            // Uses a 1e-7 tolerance, so intensity 5e-8 is not adjusted while 1e-6 is. A NaN
            // intensity makes the comparison false, so it counts as not adjusted.
            return Math.abs(intensity - 0) > 1e-7F;
        }

        @Override
        public ManualInfo instanceCopy() {
            ManualInfo copy = new ManualInfo();
            copy.centerX = this.centerX;
            copy.centerY = this.centerY;
            copy.radius = this.radius;
            copy.intensity = this.intensity;
            // Copies pos into a new ManualPos so the two entries can change position
            // independently. A null pos stays null.
            copy.pos = this.pos != null ? this.pos.instanceCopy() : null;
            return copy;
        }
    }

    /**
     * Keeps centre and radius private behind accessors. instanceCopy makes an independent
     * instance.
     */
    public static class ManualPos {
        private float centerX;
        private float centerY;
        private float radius;

        @Deprecated
        public ManualPos() {
        }

        public ManualPos(float centerX, float centerY, float radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
        }

        public float getCenterX() {
            return centerX;
        }

        public void setCenterX(float centerX) {
            this.centerX = centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public void setCenterY(float centerY) {
            this.centerY = centerY;
        }

        public float getRadius() {
            return radius;
        }

        public void setRadius(float radius) {
            this.radius = radius;
        }

        public ManualPos instanceCopy() {
            return new ManualPos(centerX, centerY, radius);
        }
    }
}
