/*
 * Holds one free-stretch edit: a direction flag, a left/right/top/bottom region, a stretch scale,
 * and manual protection circles kept as parallel lists of radii and centers, plus auto-protect and
 * manual-mode settings. The non-deprecated accessors copy into caller lists, and
 * updateManualCircles, updateInfo and instanceCopy build new PointF objects, so callers using them
 * never hold the stored points. Most methods synchronize on the instance so the circle lists are
 * read and replaced as a unit.
 */
package com.calvinia.muscle.editor.model;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class FreeStretchEditInfo extends BaseEditInfo {

    public boolean isVertical = true;
    public float left, right, top, bottom;
    public float scale;
    private List<Float> manualRadii = new ArrayList<>(3);
    private List<PointF> manualCenters = new ArrayList<>(3);
    public boolean autoProtectOpen = false;
    public int manualMode = 0;

    /**
     * Any scale further than 0.00001 from zero counts as an edit; for example, 0.00002 is adjusted
     * but 0.000005 is not.
     */
    public boolean adjusted() {
        return Math.abs(scale - 0.0f) > 0.00001;
    }

    public synchronized boolean autoOn() {
        return autoProtectOpen;
    }

    /**
     * Appends copies without clearing list, so entries already in it are kept.
     */
    public synchronized void getManualCenters(List<PointF> list) {
        for (PointF it : manualCenters) {
            list.add(new PointF(it.x, it.y));
        }
    }

    /**
     * The count comes from the radii list alone, so it matches the number of circles only while
     * both lists are kept the same length.
     */
    public synchronized int getManualProtectCount() {
        return manualRadii.size();
    }

    public synchronized void getManualRadii(List<Float> list) {
        list.addAll(manualRadii);
    }

    /**
     * Stores the caller's list itself, so later changes on either side show up on the other.
     */
    @Deprecated
    public synchronized void setManualCenters(List<PointF> manualCenters) {
        this.manualCenters = manualCenters;
    }

    @Deprecated
    public synchronized void setManualRadii(List<Float> manualRadii) {
        this.manualRadii = manualRadii;
    }

    /**
     * Returns the stored list itself rather than a copy.
     */
    @Deprecated
    public synchronized List<Float> getManualRadii() {
        return manualRadii;
    }

    @Deprecated
    public synchronized List<PointF> getManualCenters() {
        return manualCenters;
    }

    /**
     * Replaces both lists in place and copies each center point, so later changes to the caller's
     * PointF objects do not reach this info.
     */
    public synchronized void updateManualCircles(List<PointF> centers, List<Float> radii) {
        manualRadii.clear();
        manualRadii.addAll(radii);
        manualCenters.clear();
        for (PointF it : centers) {
            manualCenters.add(new PointF(it.x, it.y));
        }
    }

    /**
     * Copies every setting except targetIndex, and refills this object's own lists instead of
     * taking info's.
     */
    public synchronized void updateInfo(FreeStretchEditInfo info) {
        isVertical = info.isVertical;
        left = info.left;
        right = info.right;
        top = info.top;
        bottom = info.bottom;
        scale = info.scale;

        manualRadii.clear();
        manualRadii.addAll(info.manualRadii);

        manualCenters.clear();
        for (PointF it : info.manualCenters) {
            manualCenters.add(new PointF(it.x, it.y));
        }

        autoProtectOpen = info.autoProtectOpen;
        manualMode = info.manualMode;
    }

    /**
     * Unlike updateInfo, this also copies targetIndex.
     */
    @Override
    public synchronized FreeStretchEditInfo instanceCopy() {
        FreeStretchEditInfo freeStretchEditInfo = new FreeStretchEditInfo();
        freeStretchEditInfo.targetIndex = targetIndex;
        freeStretchEditInfo.isVertical = isVertical;
        freeStretchEditInfo.left = left;
        freeStretchEditInfo.right = right;
        freeStretchEditInfo.top = top;
        freeStretchEditInfo.bottom = bottom;
        freeStretchEditInfo.scale = scale;
        freeStretchEditInfo.manualRadii.clear();
        freeStretchEditInfo.manualRadii.addAll(manualRadii);
        for (PointF it : manualCenters) {
            freeStretchEditInfo.manualCenters.add(new PointF(it.x, it.y));
        }
        freeStretchEditInfo.autoProtectOpen = autoProtectOpen;
        freeStretchEditInfo.manualMode = manualMode;
        return freeStretchEditInfo;
    }
}
