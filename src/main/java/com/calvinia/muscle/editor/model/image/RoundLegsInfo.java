/*
 * Holds the leg-editing state for one round: automatic adjustments looked up by target index, and
 * manual adjustments kept in the order they were added. The getters return new lists that still
 * share the entries, while the update methods and instanceCopy store a copy of each entry instead.
 */
package com.calvinia.muscle.editor.model.image;

import android.graphics.RectF;

import com.calvinia.muscle.editor.view.manualadjust.WarpGrid;

import java.util.ArrayList;
import java.util.List;

public class RoundLegsInfo extends RoundBaseInfo {

    public final List<AutoInfo> autoInfos = new ArrayList<>(3);
    public final List<ManualInfo> manualInfos = new ArrayList<>(10);

    @Deprecated
    public RoundLegsInfo() {
    }

    public RoundLegsInfo(int roundId) {
        super(roundId);
    }

    public void addAutoInfo(AutoInfo autoInfo) {
        autoInfos.add(autoInfo);
    }

    public void addManualInfo(ManualInfo manualInfo) {
        manualInfos.add(manualInfo);
    }

    /**
     * Returns the first entry whose targetIndex matches, or null if none does; a later duplicate
     * is never reached.
     */
    public AutoInfo findAutoInfo(int autoIndex) {
        for (AutoInfo autoInfo : autoInfos) {
            if (autoInfo.targetIndex == autoIndex) {
                return autoInfo;
            }
        }
        return null;
    }

    /**
     * The most recently added manual entry, or null when there are none.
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

    public boolean isEmpty() {
        return autoInfos.isEmpty() && manualInfos.isEmpty();
    }

    public boolean isManualEmpty() {
        return manualInfos.isEmpty();
    }

    /**
     * A null list leaves the current entries untouched, but an empty list clears them.
     */
    public void updateAutoInfos(List<AutoInfo> infos) {
        if (infos == null) {
            return;
        }
        autoInfos.clear();
        for (AutoInfo info : infos) {
            autoInfos.add(info.instanceCopy());
        }
    }

    public void updateManualInfos(List<ManualInfo> infos) {
        if (infos == null) {
            return;
        }
        manualInfos.clear();
        for (ManualInfo info : infos) {
            manualInfos.add(info.instanceCopy());
        }
    }

    @Override
    public RoundLegsInfo instanceCopy() {
        RoundLegsInfo info = new RoundLegsInfo(roundId);
        for (AutoInfo autoInfo : autoInfos) {
            info.autoInfos.add(autoInfo.instanceCopy());
        }
        for (ManualInfo manualInfo : manualInfos) {
            info.manualInfos.add(manualInfo.instanceCopy());
        }
        return info;
    }

    public static class AutoInfo extends BaseAutoInfo {

        public float intensity;

        @Override
        public AutoInfo instanceCopy() {
            // Only targetIndex and intensity are carried over.
            AutoInfo info = new AutoInfo();
            info.targetIndex = targetIndex;
            info.intensity = intensity;
            return info;
        }
    }

    public static class ManualInfo extends BaseManualInfo {

        public RectF rect = new RectF();
        public float radian;
        public float intensity;
        public WarpGrid pos;

        /**
         * An intensity within 1e-5 of zero counts as no adjustment, so 0.000001 is unadjusted and
         * -0.0001 is adjusted.
         */
        public boolean adjusted() {
            return Math.abs(intensity - 0.0f) > 1e-5f;
        }

        @Override
        public ManualInfo instanceCopy() {
            ManualInfo info = new ManualInfo();
            // set copies the values, so the copy does not share this RectF; pos stays null when
            // the source has none.
            info.rect.set(rect);
            info.radian = radian;
            info.intensity = intensity;
            info.pos = this.pos != null ? this.pos.copy() : null;
            return info;
        }
    }
}
