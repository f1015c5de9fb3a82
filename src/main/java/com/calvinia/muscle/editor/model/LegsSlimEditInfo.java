/*
 * Leg-slimming edit data: one automatic intensity plus an ordered list of manual slim regions,
 * each a rotated rectangle with its own intensity and an optional warp grid. The last list entry
 * is the region being edited: getLastManualSlimInfo returns it, creating one when the list is
 * empty, and lastManualSlimAdjusted checks it. changeIntensity and instanceCopy copy each region
 * through ManualSlimInfo.instanceCopy, so a copy never shares ManualSlimInfo or RectF objects with
 * its source.
 */
package com.calvinia.muscle.editor.model;

import android.graphics.RectF;

import com.calvinia.muscle.editor.view.manualadjust.WarpGrid;

import java.util.ArrayList;
import java.util.List;

public class LegsSlimEditInfo extends BaseEditInfo {

    public float autoSlimIntensity;
    /**
     * Final, so the list object never changes; changeIntensity clears and refills it instead.
     */
    public final List<ManualSlimInfo> manualInfos;

    public LegsSlimEditInfo() {
        this(6);
    }

    /**
     * count only sets the initial capacity; the list starts empty either way.
     */
    public LegsSlimEditInfo(int count) {
        manualInfos = new ArrayList<>(count);
    }

    public synchronized void changeIntensity(LegsSlimEditInfo editInfo) {
        autoSlimIntensity = editInfo.autoSlimIntensity;
        manualInfos.clear();
        for (ManualSlimInfo slimInfo : editInfo.manualInfos) {
            manualInfos.add(slimInfo.instanceCopy());
        }
    }

    /**
     * Always appends, so the new region becomes the one getLastManualSlimInfo returns.
     */
    public ManualSlimInfo createNewManualSlimInfo() {
        ManualSlimInfo newManualSlimInfo = new ManualSlimInfo();
        manualInfos.add(newManualSlimInfo);
        return newManualSlimInfo;
    }

    /**
     * Never returns null: on an empty list it adds a new region with zero intensity and an empty
     * rect.
     */
    public synchronized ManualSlimInfo getLastManualSlimInfo() {
        ManualSlimInfo slimInfo = null;
        if (manualInfos.isEmpty()) {
            slimInfo = createNewManualSlimInfo();
        } else {
            slimInfo = manualInfos.get(manualInfos.size() - 1);
        }
        return slimInfo;
    }

    /**
     * Returns false on an empty list without creating a region, unlike getLastManualSlimInfo.
     */
    public boolean lastManualSlimAdjusted() {
        boolean lastManualOn = false;
        if (!manualInfos.isEmpty()) {
            ManualSlimInfo lastManualSlimInfo = manualInfos.get(manualInfos.size() - 1);
            lastManualOn = lastManualSlimInfo.adjusted();
        }
        return lastManualOn;
    }

    /**
     * True if any region, not just the last, has an intensity further than 1e-05 from zero.
     */
    public boolean usedManualSlim() {
        boolean manualUsed = false;
        for (ManualSlimInfo info : manualInfos) {
            if (info.adjusted()) {
                manualUsed = true;
                break;
            }
        }
        return manualUsed;
    }

    @Override
    public LegsSlimEditInfo instanceCopy() {
        // Uses the default capacity of 6 no matter how many regions the source holds; the list
        // still grows as needed.
        LegsSlimEditInfo legsSlim = new LegsSlimEditInfo();
        legsSlim.targetIndex = targetIndex;
        legsSlim.autoSlimIntensity = autoSlimIntensity;
        for (ManualSlimInfo it : manualInfos) {
            legsSlim.manualInfos.add(it.instanceCopy());
        }
        return legsSlim;
    }

    public static class ManualSlimInfo {
        public RectF rect;//人工瘦腿方形
        public WarpGrid controlPos;
        public float intensity;//人工瘦腿强度
        public float radian;//方形旋转角度

        public ManualSlimInfo() {
            rect = new RectF();
        }

        /**
         * An intensity within 1e-05 of zero, such as 0.000001, counts as untouched.
         */
        public boolean adjusted() {
            return Math.abs(intensity - 0.0f) > 1e-05f;
        }

        /**
         * The rect is copied by value with set; controlPos is copied through WarpGrid.copy, or
         * left null when the source has none.
         */
        public ManualSlimInfo instanceCopy() {
            ManualSlimInfo manualSlimInfo = new ManualSlimInfo();
            manualSlimInfo.rect.set(rect);
            manualSlimInfo.radian = radian;
            manualSlimInfo.intensity = intensity;
            manualSlimInfo.controlPos = this.controlPos == null ? null : this.controlPos.copy();
            return manualSlimInfo;
        }
    }
}
