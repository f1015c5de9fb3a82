/*
 * Holds a slim edit made of an automatic intensity array with a mode, plus an ordered list of
 * manual slim adjustments. Each manual adjustment has its own intensity, angle, rectangle and warp
 * grid. changeIntensity and instanceCopy duplicate the array and every manual entry, so the copy
 * and the source can change independently.
 */
package com.calvinia.muscle.editor.model;

import android.graphics.RectF;

import com.calvinia.muscle.editor.view.manualadjust.WarpGrid;

import java.util.ArrayList;
import java.util.List;

public class SlimEditInfo extends BaseEditInfo {

    public float[] autoIntensity = new float[4];
    public int autoMode;
    public final List<ManualSlimInfo> manualInfos;

    public SlimEditInfo() {
        this(1);
    }

    /**
     * manualNum only sets the starting capacity; the list always begins empty.
     */
    public SlimEditInfo(int manualNum) {
        manualInfos = new ArrayList<>(manualNum);
    }

    /**
     * Replaces this edit's values with copies of the other's and keeps this targetIndex. The list
     * is final, so it is cleared and refilled rather than replaced.
     */
    public synchronized void changeIntensity(SlimEditInfo editInfo) {
        autoIntensity = editInfo.autoIntensity.clone();
        autoMode = editInfo.autoMode;
        manualInfos.clear();
        for (ManualSlimInfo manualSlimInfo : editInfo.manualInfos) {
            manualInfos.add(manualSlimInfo.instanceCopy());
        }
    }

    public ManualSlimInfo createNewManualSlimInfo() {
        ManualSlimInfo manualSlimInfo = new ManualSlimInfo();
        manualInfos.add(manualSlimInfo);
        return manualSlimInfo;
    }

    /**
     * Never returns null: on an empty list a new entry is appended first, so calling this can
     * change the list.
     */
    public synchronized ManualSlimInfo getLastManualSlimInfo() {
        if (manualInfos.isEmpty()) {
            return createNewManualSlimInfo();
        }
        return manualInfos.get(manualInfos.size() - 1);
    }

    public boolean lastManualSlimAdjusted() {
        if (manualInfos.isEmpty()) {
            return false;
        }
        return manualInfos.get(manualInfos.size() - 1).adjusted();
    }

    public boolean usedManualSlim() {
        for (ManualSlimInfo tmp : manualInfos) {
            if (tmp.adjusted()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public SlimEditInfo instanceCopy() {
        SlimEditInfo editInfo = new SlimEditInfo();
        editInfo.targetIndex = targetIndex;
        editInfo.autoIntensity = autoIntensity.clone();
        editInfo.autoMode = autoMode;
        for (ManualSlimInfo manualSlimInfo : manualInfos) {
            ManualSlimInfo slimInfo = manualSlimInfo.instanceCopy();
            editInfo.manualInfos.add(slimInfo);
        }
        return editInfo;
    }

    public static class ManualSlimInfo {
        public float radian;
        public float intensity;
        public WarpGrid controlPos;
        public RectF slimRect = new RectF();

        /**
         * An intensity within 1e-5 of zero counts as unadjusted, which usedManualSlim and
         * lastManualSlimAdjusted rely on.
         */
        public boolean adjusted() {
            return Math.abs(intensity - 0) > 1e-5f;
        }

        /**
         * controlPos is copied through its own copy() when present, and slimRect's values are set
         * into the new rectangle rather than sharing it.
         */
        public ManualSlimInfo instanceCopy() {
            ManualSlimInfo info = new ManualSlimInfo();
            info.controlPos = controlPos != null ? controlPos.copy() : null;
            info.slimRect.set(slimRect);
            info.radian = radian;
            info.intensity = intensity;
            return info;
        }
    }

}
