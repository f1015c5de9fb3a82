/*
 * Stores one body-edit state made of an automatic intensity plus a list of manually placed
 * circular regions, each with a center, radius, intensity and an optional BreastPos. Copying is
 * deep at every level: the outer instanceCopy copies each ManualBreastInfo, and each of those
 * copies its BreastPos. Manual regions are reached through getLastManualBoobsInfo, which creates
 * the first one on demand.
 */
package com.calvinia.muscle.editor.model;

import java.util.ArrayList;
import java.util.List;

public class BoobsEditInfo extends BaseEditInfo {

    public float autoBoobIntensity;

    /**
     * Final, so it is cleared and refilled in place rather than replaced; its starting capacity
     * comes from the constructor.
     */
    public final List<ManualBreastInfo> manualBreastInfos;

    public static class ManualBreastInfo {
        public float centerX;
        public float centerY;
        public float radius;
        public float intensity;
        public BreastPos breastPos;

        public ManualBreastInfo instanceCopy(){
            ManualBreastInfo boobs = new ManualBreastInfo();
            boobs.centerX = centerX;
            boobs.centerY = centerY;
            boobs.radius = radius;
            boobs.intensity = intensity;
            boobs.breastPos = breastPos != null ? breastPos.instanceCopy() : null;
            return boobs;
        }
    }

    public static class BreastPos {
        private float centerX;
        private float centerY;
        private float radius;


        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public float getRadius() {
            return radius;
        }

        public BreastPos instanceCopy() {
            return new BreastPos(centerX, centerY, radius);
        }

        public void setCenterX(float centerX) {
            this.centerX = centerX;
        }

        public void setCenterY(float centerY) {
            this.centerY = centerY;
        }

        public void setRadius(float radius) {
            this.radius = radius;
        }

        @Deprecated
        public BreastPos() {
        }

        public BreastPos(float centerX, float centerY, float radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
        }
    }

    public BoobsEditInfo() {
        // Starts the manual list with capacity 1; the ArrayList still grows past that as entries
        // are added.
        this(1);
    }

    /**
     * Copies only the automatic intensity and leaves the manual list untouched, unlike
     * changeIntensity.
     */
    public void changeAutoIntensity(BoobsEditInfo info) {
        autoBoobIntensity = info.autoBoobIntensity;
    }

    public void changeIntensity(BoobsEditInfo boobInfo) {
        this.autoBoobIntensity = boobInfo.autoBoobIntensity;
        this.manualBreastInfos.clear();
        for (ManualBreastInfo info: boobInfo.manualBreastInfos) {
            this.manualBreastInfos.add(info.instanceCopy());
        }
    }


    /**
     * Never returns null: on an empty list a blank region with intensity 0 is appended and
     * returned, so the caller edits the stored object directly.
     */
    public synchronized ManualBreastInfo getLastManualBoobsInfo() {
        if (manualBreastInfos.isEmpty()) {
            ManualBreastInfo info = new ManualBreastInfo();
            manualBreastInfos.add(info);
            return info;
        }
        return manualBreastInfos.get(manualBreastInfos.size() - 1);
    }

    /**
     * Reports manual use only when some region has a nonzero intensity; an empty list, or only the
     * blank region from getLastManualBoobsInfo, gives false.
     */
    public boolean useManual() {
        for (ManualBreastInfo info : manualBreastInfos) {
            if (info.intensity != 0) {
                return true;
            }
        }
        return false;
    }


    public BoobsEditInfo(int cap) {
        manualBreastInfos = new ArrayList<>(cap);
    }

    @Override
    public BoobsEditInfo instanceCopy() {
        BoobsEditInfo boobsEditInfo = new BoobsEditInfo();
        boobsEditInfo.targetIndex = targetIndex;
        boobsEditInfo.autoBoobIntensity = autoBoobIntensity;
        for (ManualBreastInfo manualBreastInfo : this.manualBreastInfos) {
            boobsEditInfo.manualBreastInfos.add(manualBreastInfo.instanceCopy());
        }
        return boobsEditInfo;
    }
}
