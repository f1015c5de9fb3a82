/*
 * Holds one target's belly edit: a global intensity plus a list of manual touch-ups, each with a
 * centre, radius, intensity and optional breast position. Copying clones every manual entry, so
 * the copies never share entries with the source.
 */
package com.calvinia.muscle.editor.model;

import java.util.ArrayList;
import java.util.List;

public class BellyEditInfo extends BaseEditInfo {

    public float intensity;

    /**
     * The list is final, so changeIntensity refills it instead of replacing it.
     */
    public final List<ManualBellyInfo> manualBellyInfos;

    public BellyEditInfo() {
        this(1);
    }

    public BellyEditInfo(int initialCapacity) {
        manualBellyInfos = new ArrayList<>(initialCapacity);
    }

    @Override
    public BellyEditInfo instanceCopy() {
        BellyEditInfo i = new BellyEditInfo();
        i.targetIndex = targetIndex;
        i.intensity = intensity;
        for (ManualBellyInfo manualBellyInfo : manualBellyInfos) {
            i.manualBellyInfos.add(manualBellyInfo.instanceCopy());
        }
        return i;
    }

    /**
     * Replaces intensity and the manual list with copies of u's values; targetIndex is kept.
     */
    public void changeIntensity(BellyEditInfo u) {
        intensity = u.intensity;
        manualBellyInfos.clear();
        for (ManualBellyInfo manualBellyInfo : u.manualBellyInfos) {
            manualBellyInfos.add(manualBellyInfo.instanceCopy());
        }
    }

    /**
     * Creates and appends an empty entry when the list is empty, so it never returns null.
     */
    public synchronized ManualBellyInfo getLastManualBellyInfo() {
        if (manualBellyInfos.isEmpty()) {
            ManualBellyInfo manualBellyInfo = new ManualBellyInfo();
            manualBellyInfos.add(manualBellyInfo);
            return manualBellyInfo;
        } else {
            return manualBellyInfos.get(manualBellyInfos.size() - 1);
        }
    }

    /**
     * Returns false for an empty list or when every entry has exactly zero intensity; the global
     * intensity is not checked.
     */
    public boolean useManual() {
        for (ManualBellyInfo manualBellyInfo : manualBellyInfos) {
            if (manualBellyInfo.intensity != 0) {
                return true;
            }
        }
        return false;
    }

    public static class ManualBellyInfo {
        public float centerX;
        public float centerY;
        public float radius;
        public float intensity;
        public BoobsEditInfo.BreastPos breastPos;

        public ManualBellyInfo instanceCopy() {
            ManualBellyInfo i = new ManualBellyInfo();
            i.centerX = centerX;
            i.centerY = centerY;
            i.radius = radius;
            i.intensity = intensity;
            // A null breast position stays null; otherwise it is cloned.
            i.breastPos = breastPos == null ? null : breastPos.instanceCopy();
            return i;
        }
    }
}
