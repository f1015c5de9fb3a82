/*
 * Holds one round's eye-brightening records: automatic intensities per detected target (AutoInfo)
 * and manual records per round (RoundManualInfo wrapping ManualInfo). Each manual record holds
 * four intensities, two intensity maps and per-part mask strokes. The bulk update methods and
 * instanceCopy build independent copies, so a stored round is not changed by later edits to its
 * source, while the add methods store the passed object itself. Lookups match by targetIndex or
 * roundId and return the first match or null. The list getters return new lists that hold the same
 * element objects.
 */
package com.calvinia.muscle.editor.model.image;

import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单个的眼睛提亮美型记录数据
 */
public class RoundEyesInfo extends RoundBaseInfo {

    /**
     * Automatic settings for one target, identified by the targetIndex inherited from
     * BaseAutoInfo.
     */
    public static class AutoInfo extends BaseAutoInfo {
        public float brightenIntensity;
        public float detailsIntensity;
        public float whitenIntensity;
        public float colorIntensity;

        /**
         * Copies only the four intensities and leaves targetIndex as it is, so the record stays
         * bound to its own target.
         */
        public void changeIntensity(AutoInfo autoInfo) {
            brightenIntensity = autoInfo.brightenIntensity;
            detailsIntensity = autoInfo.detailsIntensity;
            whitenIntensity = autoInfo.whitenIntensity;
            colorIntensity = autoInfo.colorIntensity;
        }

        @Override
        public AutoInfo instanceCopy() {
            final AutoInfo copy = new AutoInfo();
            copy.targetIndex = targetIndex;
            copy.brightenIntensity = brightenIntensity;
            copy.detailsIntensity = detailsIntensity;
            copy.whitenIntensity = whitenIntensity;
            copy.colorIntensity = colorIntensity;
            return copy;
        }
    }

    public static class ManualInfo extends BaseManualInfo {
        /**
         * Cleared by reset and copied by instanceCopy; the Integer keys and Float values are
         * immutable, so copying the entries is enough to separate the maps.
         */
        public final Map<Integer, Float> paintIntensityMap = new HashMap<>();
        public final Map<Integer, Float> eraserIntensityMap = new HashMap<>();
        public float brightenIntensity;
        public float detailsIntensity;
        public float whitenIntensity;
        public float colorIntensity;
        /**
         * 遮罩记录数据<br/>
         * {Key : part ; Value : MaskDrawInfo List}
         */
        public final HashMap<Integer, List<MaskDrawInfo>> maskInfoMap = new HashMap<>(5);

        // Intensity
        public boolean intensityAdjusted() {
            // Any intensity whose magnitude exceeds 1e-6 counts as adjusted; for example 0.0000005
            // still reads as untouched, so float noise near zero does not mark the record as
            // edited.
            return Math.abs(brightenIntensity - 0f) > 1e-6F
                    || Math.abs(detailsIntensity - 0f) > 1e-6F
                    || Math.abs(whitenIntensity - 0f) > 1e-6F
                    || Math.abs(colorIntensity - 0f) > 1e-6F;
        }

        // mask
        public boolean maskAdjusted(int part) {
            // A missing key and an empty list both mean the part has no mask strokes.
            List<MaskDrawInfo> infos = maskInfoMap.get(part);
            return infos != null && infos.size() > 0;
        }

        /**
         * Returns to the empty state; instanceCopy(ManualInfo) calls this first so that nothing
         * the target held before survives the copy.
         */
        public void reset() {
            maskInfoMap.clear();
            paintIntensityMap.clear();
            eraserIntensityMap.clear();
            brightenIntensity = 0f;
            detailsIntensity = 0f;
            whitenIntensity = 0f;
            colorIntensity = 0f;
        }

        /**
         * Whiten and color both take the brighten value; for example (0.4, 0.2) gives brighten,
         * whiten and color 0.4 and details 0.2.
         */
        public void setAllIntensities(float brightenIntensity, float detailsIntensity) {
            this.brightenIntensity = brightenIntensity;
            this.detailsIntensity = detailsIntensity;
            this.whitenIntensity = brightenIntensity;
            this.colorIntensity = brightenIntensity;
        }

        @Override
        public ManualInfo instanceCopy() {
            return instanceCopy(new ManualInfo());
        }

        /**
         * Writes into a caller-supplied object instead of a new one, which lets
         * RoundManualInfo.instanceCopy and updateRoundManualInfo fill an existing final manualInfo
         * field.
         */
        public ManualInfo instanceCopy(ManualInfo copy) {
            copy.reset();
            copy.paintIntensityMap.putAll(new HashMap<>(paintIntensityMap));
            copy.eraserIntensityMap.putAll(new HashMap<>(eraserIntensityMap));
            copy.brightenIntensity = brightenIntensity;
            copy.detailsIntensity = detailsIntensity;
            copy.whitenIntensity = whitenIntensity;
            copy.colorIntensity = colorIntensity;

            // mask
            for (Map.Entry<Integer, List<MaskDrawInfo>> entry : maskInfoMap.entrySet()) {
                List<MaskDrawInfo> infos = entry.getValue();
                // A null list is skipped, so the copy has no key for that part; maskAdjusted
                // reports false in both cases.
                if (infos == null) {
                    continue;
                }
                List<MaskDrawInfo> copyInfos = new ArrayList<>(infos.size());
                for (MaskDrawInfo info : infos) {   // 拷贝遮罩数据
                    // Each stroke is copied through its own instanceCopy rather than shared
                    // between the two records.
                    copyInfos.add(info.instanceCopy());
                }
                copy.maskInfoMap.put(entry.getKey(), copyInfos);
            }
            return copy;
        }
    }

    /**
     * Manual record tagged with a roundId; instanceCopy does not carry adjustFuncId, so a copy
     * keeps the initial -1.
     */
    public static class RoundManualInfo extends RoundBaseInfo {
        public final ManualInfo manualInfo = new ManualInfo();
        public int adjustFuncId = -1;

        @Deprecated
        public RoundManualInfo() {
        }

        public RoundManualInfo(int roundId) {
            super(roundId);
        }

        /**
         * The list for a part is created on its first stroke, and strokes are appended in order,
         * so the last element is always the latest stroke.
         */
        public void addMaskDrawInfo(int maskPart, MaskDrawInfo info) {
            List<MaskDrawInfo> infos = manualInfo.maskInfoMap.get(maskPart);
            if (infos == null) {
                infos = new ArrayList<>();
                manualInfo.maskInfoMap.put(maskPart, infos);
            }
            infos.add(info);
        }

        /**
         * With no stroke yet, the given list and paint are stored as they are; otherwise the last
         * stroke gets a new Paint built from paint and a new list holding the same PointF objects.
         */
        public void updateLastMaskDrawInfo(int maskPart, List<PointF> pointFList, Paint paint) {
            List<MaskDrawInfo> infos = manualInfo.maskInfoMap.get(maskPart);
            if (infos == null) {
                infos = new ArrayList<>();
                manualInfo.maskInfoMap.put(maskPart, infos);
            }
            if (infos.isEmpty()) {
                MaskDrawInfo info = new MaskDrawInfo();
                info.pointFList = pointFList;
                info.paint = paint;
                infos.add(info);
            } else {
                MaskDrawInfo info = infos.get(infos.size() - 1);
                info.setPaint(new Paint(paint));
                info.setPointFList(new ArrayList<>(pointFList));
            }
        }

        @Override
        public RoundManualInfo instanceCopy() {
            // The copy keeps this roundId and receives the manual data through the two-argument
            // instanceCopy.
            RoundManualInfo copy = new RoundManualInfo(roundId);
            manualInfo.instanceCopy(copy.manualInfo);
            return copy;
        }
    }

    public final List<AutoInfo> autoInfos = new ArrayList<>(3);
    public final List<RoundManualInfo> roundManualInfos = new ArrayList<>();

    @Deprecated
    public RoundEyesInfo() {
    }

    public RoundEyesInfo(int roundId) {
        super(roundId);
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

    /**
     * A null argument leaves the list untouched; an empty list clears it; otherwise each element
     * is replaced by its copy.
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

    /**
     * Stores the object itself, so later changes by the caller show up here.
     */
    public void addAutoInfo(AutoInfo autoInfo) {
        this.autoInfos.add(autoInfo);
    }

    public List<AutoInfo> getAutoInfos() {
        return new ArrayList<>(this.autoInfos);
    }

    /**
     * Walks a snapshot from getRoundManualInfos and returns the inner ManualInfo of the first
     * round with this id, or null.
     */
    public ManualInfo findManualInfo(int roundId) {
        for (RoundManualInfo roundManualInfo : getRoundManualInfos()) {
            if (roundManualInfo.roundId == roundId) {
                return roundManualInfo.manualInfo;
            }
        }
        return null;
    }

    public RoundManualInfo findRoundManualInfo(int roundId) {
        for (RoundManualInfo roundManualInfo : roundManualInfos) {
            if (roundManualInfo.roundId == roundId) {
                return roundManualInfo;
            }
        }
        return null;
    }

    /**
     * Returns null when no round has been recorded yet.
     */
    public RoundManualInfo getLastRoundManualInfo() {
        RoundManualInfo lastRoundManualInfo = null;
        if (!roundManualInfos.isEmpty()) {
            lastRoundManualInfo = roundManualInfos.get(roundManualInfos.size() - 1);
        }
        return lastRoundManualInfo;
    }

    public void updateRoundManualInfos(List<RoundManualInfo> roundManualInfos) {
        if (roundManualInfos == null) {
            return;
        }
        this.roundManualInfos.clear();
        for (RoundManualInfo info : roundManualInfos) {
            this.roundManualInfos.add(info.instanceCopy());
        }
    }

    /**
     * Copies the argument's manual data into the first stored record with the same roundId,
     * keeping that stored object; if no roundId matches, nothing is added or changed.
     */
    public void updateRoundManualInfo(RoundManualInfo info) {
        for (RoundManualInfo roundManualInfo : roundManualInfos) {
            if (info.roundId == roundManualInfo.roundId) {
                info.manualInfo.instanceCopy(roundManualInfo.manualInfo);
                return;
            }
        }
    }

    public List<RoundManualInfo> getRoundManualInfos() {
        return new ArrayList<>(roundManualInfos);
    }

    public void addRoundManualInfo(RoundManualInfo roundManualInfo) {
        this.roundManualInfos.add(roundManualInfo);
    }

    /**
     * Resets only the first matching record's manual data; the record stays in the list.
     */
    public void clearRoundManualInfo(int roundId) {
        for (RoundManualInfo roundManualInfo : roundManualInfos) {
            if (roundId == roundManualInfo.roundId) {
                roundManualInfo.manualInfo.reset();
                break;
            }
        }
    }

    /**
     * True only when both lists are empty, so a round whose manual data was reset still counts as
     * non-empty.
     */
    public boolean isInfosEmpty() {
        return autoInfos.isEmpty() && roundManualInfos.isEmpty();
    }

    @Override
    public RoundEyesInfo instanceCopy() {
        // Builds a deep copy: every auto record and every manual round is copied through its own
        // instanceCopy.
        RoundEyesInfo copy = new RoundEyesInfo(roundId);
        for (AutoInfo autoInfo : autoInfos) {
            copy.autoInfos.add(autoInfo.instanceCopy());
        }
        for (RoundManualInfo roundManualInfo : roundManualInfos) {
            copy.roundManualInfos.add(roundManualInfo.instanceCopy());
        }
        return copy;
    }
}
