/*
 * Stores butt-edit state made of a global intensity starting at 0.5 and a list of manual regions,
 * each with center, radius, width, height, a radian value, its own intensity and an optional
 * ButtPos. 0.5 is both the starting intensity of new objects and regions and the reference value
 * in useManual. changeIntensity and instanceCopy rebuild the manual list from copies of each
 * region, and each region copy also copies its ButtPos.
 */
package com.calvinia.muscle.editor.model;

import java.util.ArrayList;
import java.util.List;

public class ButtsEditInfo extends BaseEditInfo {
    public float intensity = 0.5f;

    /**
     * Final; changeIntensity clears and refills it in place.
     */
    public final List<ManualButtInfo> manualButtInfos;

    public static class ManualButtInfo {
        public float centerX;
        public float centerY;
        public float radius;
        public float height;
        public float width;
        public float radian;
        public float intensity = 0.5f;
        /**
         * Holds a ButtPos; instanceCopy copies it when present and keeps null otherwise.
         */
        public ButtPos breastPos;

        public ManualButtInfo instanceCopy(){
            ManualButtInfo manualButt = new ManualButtInfo();
            manualButt.centerX = centerX;
            manualButt.centerY = centerY;
            manualButt.radius = radius;
            manualButt.height = height;
            manualButt.width = width;
            manualButt.radian = radian;
            manualButt.intensity = intensity;
            manualButt.breastPos = breastPos != null ? breastPos.instanceCopy() : null;
            return manualButt;
        }
    }

    public static class ButtPos {
        private float centerX;
        private float centerY;
        private float radius;
        private float radian;
        private float width;
        private float height;

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public float getHeight() {
            return height;
        }

        public float getRadian() {
            return radian;
        }

        public float getRadius() {
            return radius;
        }

        public float getWidth() {
            return width;
        }

        public ButtPos instanceCopy() {
            // Arguments follow the constructor's order (radius, radian, width, height), which
            // differs from the field declaration order; reordering either side would swap values.
            return new ButtPos(centerX, centerY, radius, radian, width, height);
        }

        public void setCenterX(float centerX) {
            this.centerX = centerX;
        }

        public void setCenterY(float centerY) {
            this.centerY = centerY;
        }

        public void setHeight(float height) {
            this.height = height;
        }

        public void setRadian(float radian) {
            this.radian = radian;
        }

        public void setRadius(float radius) {
            this.radius = radius;
        }

        public void setWidth(float width) {
            this.width = width;
        }

        @Deprecated
        public ButtPos() {
        }

        public ButtPos(float centerX, float centerY, float radius, float radian, float width, float height) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
            this.radian = radian;
            this.width = width;
            this.height = height;
        }
    }

    public ButtsEditInfo() {
        this(1);
    }

    /**
     * Replaces this state with the source's intensity and copies of its manual regions; the
     * existing regions are discarded first.
     */
    public void changeIntensity(ButtsEditInfo buttsEditInfo) {
        this.intensity = buttsEditInfo.intensity;
        this.manualButtInfos.clear();
        for (ManualButtInfo manualButtInfo: buttsEditInfo.manualButtInfos) {
            this.manualButtInfos.add(manualButtInfo.instanceCopy());
        }
    }


    /**
     * Never returns null: an empty list gets a new region with intensity 0.5, which is appended
     * and returned for editing in place.
     */
    public synchronized ManualButtInfo getLastManualButtInfo() {
        if (manualButtInfos.isEmpty()) {
            ManualButtInfo manualButtInfo = new ManualButtInfo();
            manualButtInfos.add(manualButtInfo);
            return manualButtInfo;
        }
        return manualButtInfos.get(manualButtInfos.size() - 1);
    }

    /**
     * Compares floats exactly with 0.5f: a region at 0.5f, including a fresh one, counts as
     * unused, while 0.6f returns true; an empty list returns false.
     */
    public boolean useManual() {
        for (ManualButtInfo manualButtInfo : manualButtInfos) {
            if (manualButtInfo.intensity != 0.5f) {
                return true;
            }
        }
        return false;
    }


    public ButtsEditInfo(int cap) {
        manualButtInfos = new ArrayList<>(cap);
    }

    @Override
    public ButtsEditInfo instanceCopy() {
        // Built with the no-argument constructor, so the copy's list starts at capacity 1 before
        // the regions are added.
        ButtsEditInfo buttsEditInfo = new ButtsEditInfo();
        buttsEditInfo.targetIndex = this.targetIndex;
        buttsEditInfo.intensity = this.intensity;
        for (ManualButtInfo manualButtInfo : this.manualButtInfos) {
            buttsEditInfo.manualButtInfos.add(manualButtInfo.instanceCopy());
        }
        return buttsEditInfo;
    }
}
