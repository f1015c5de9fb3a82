/*
 * Holds one editing round's belly adjustments in two lists: automatic entries matched to a person
 * by targetIndex, and manual entries kept in the order they were added. The add methods store the
 * given objects directly. The update methods and instanceCopy fill the lists with deep copies. The
 * getters return new lists that still share the entry objects. ManualInfo stores its centre,
 * radius and intensity directly and may also hold a separate ManualPos, which is copied with it.
 */
package com.calvinia.muscle.editor.model.image;

import java.util.ArrayList;
import java.util.List;

public class RoundBellyInfo extends RoundBaseInfo {
    /**
     * Both lists are final and are only cleared or refilled, never reassigned, so outside
     * references to them stay valid across updates.
     */
    public final List<AutoInfo> autoInfos = new ArrayList<>(3);
    public final List<ManualInfo> manualInfos = new ArrayList<>(10);

    @Deprecated
    public RoundBellyInfo() {
        super();
    }

    public RoundBellyInfo(int roundId) {
        super(roundId);
    }

    public void addAutoInfo(AutoInfo autoInfo) {
        autoInfos.add(autoInfo);
    }

    public void addManualInfo(ManualInfo manualInfo) {
        manualInfos.add(manualInfo);
    }

    /**
     * Returns the first entry with a matching targetIndex, or null when none matches.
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

    public List<ManualInfo> getManualInfos() {
        return new ArrayList<>(manualInfos);
    }

    /**
     * Returns true only when both lists are empty.
     */
    public boolean isEmpty() {
        return autoInfos.isEmpty() && manualInfos.isEmpty();
    }

    public boolean isManualEmpty() {
        return manualInfos.isEmpty();
    }

    /**
     * Null is ignored. Otherwise the auto list is replaced by copies of the given entries, so an
     * empty list clears it. Manual entries are unaffected, and updateManualInfos applies the same
     * rules to the other list.
     */
    public void updateAutoInfos(List<AutoInfo> autoInfoList) {
        if (autoInfoList == null) return;
        autoInfos.clear();
        for (AutoInfo autoInfo : autoInfoList) {
            autoInfos.add(autoInfo.instanceCopy());
        }
    }

    public void updateManualInfos(List<ManualInfo> manualInfoList) {
        if (manualInfoList == null) return;
        manualInfos.clear();
        for (ManualInfo manualInfo : manualInfoList) {
            manualInfos.add(manualInfo.instanceCopy());
        }
    }

    @Override
    public RoundBellyInfo instanceCopy() {
        // Copies roundId and deep-copies both lists, keeping their order.
        RoundBellyInfo copy = new RoundBellyInfo(roundId);
        for (AutoInfo autoInfo : autoInfos) {
            copy.autoInfos.add(autoInfo.instanceCopy());
        }
        for (ManualInfo manualInfo : manualInfos) {
            copy.manualInfos.add(manualInfo.instanceCopy());
        }
        return copy;
    }

    public static class AutoInfo extends BaseAutoInfo {
        public float intensity;

        @Deprecated
        public AutoInfo() {
        }

        /**
         * The no-argument constructor leaves targetIndex at its default. This constructor is the
         * form instanceCopy uses.
         */
        public AutoInfo(int targetIndex) {
            this.targetIndex = targetIndex;
        }

        @Override
        public AutoInfo instanceCopy() {
            AutoInfo copy = new AutoInfo(targetIndex);
            copy.intensity = this.intensity;
            return copy;
        }
    }

    public static class ManualInfo extends BaseManualInfo {
        public float centerX;
        public float centerY;
        public float radius;
        public float intensity; //强度
        public ManualPos pos;

        /**
         * Uses exact comparison, so any non-zero intensity, however small or negative, counts as
         * adjusted.
         */
        public boolean adjusted() {
            return intensity != 0;
        }

        @Override
        public ManualInfo instanceCopy() {
            ManualInfo copy = new ManualInfo();
            copy.centerX = this.centerX;
            copy.centerY = this.centerY;
            copy.radius = this.radius;
            copy.intensity = this.intensity;
            // pos gets its own ManualPos, so moving the copy's position does not move the
            // original. A null pos stays null.
            copy.pos = this.pos != null ? this.pos.instanceCopy() : null;
            return copy;
        }
    }

    /**
     * Holds centre and radius behind getters and setters. instanceCopy builds a new instance from
     * the three values.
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
