/*
 * Stores a person's stretch edit: one automatic strength and a list of manual passes. Each pass
 * has its own strength, adjust values and an optional pair of boundary lines.
 * getLastManualStretchInfo hands out the newest pass to edit and creates one if there is none.
 * changeIntensity and instanceCopy fill the list with deep copies, so the result shares no
 * ManualStretchInfo with its source.
 */
package com.calvinia.muscle.editor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 长高的数据信息，包含自动长高的信息{@link #autoStretchIntensity}和多次手动操作的信息{@link ManualStretchInfo}
 */
public class StretchEditInfo extends BaseEditInfo {

    public float autoStretchIntensity;

    public final List<ManualStretchInfo> manualInfos;

    public StretchEditInfo() {
        // 6 is only the initial list capacity, not a limit.
        this(6);
    }

    public StretchEditInfo(int size) {
        manualInfos = new ArrayList<>(size);
    }

    private ManualStretchInfo createNewManualSlimInfo() {
        ManualStretchInfo manualSlimInfo = new ManualStretchInfo();
        // Appends the new empty pass, so the returned object is already part of manualInfos.
        manualInfos.add(manualSlimInfo);
        return manualSlimInfo;
    }

    /**
     * 改变自动长高和手动长高的强度
     * @param info 传入的对象只修改自动长高强度和手动长高列表，其它数据全部忽略
     */
    public synchronized void changeIntensity(StretchEditInfo info) {
        // targetIndex is not copied. The manual list is rebuilt from copies, so later edits to
        // info do not reach this object.
        autoStretchIntensity = info.autoStretchIntensity;

        manualInfos.clear();
        for (ManualStretchInfo manualInfo : info.manualInfos) {
            manualInfos.add(manualInfo.instanceCopy());
        }
    }

    public synchronized ManualStretchInfo getLastManualStretchInfo() {
        // On an empty list this creates and stores a pass, so after any call the list has at least
        // one element.
        if (manualInfos.isEmpty()) {
            return createNewManualSlimInfo();
        } else {
            return manualInfos.get(manualInfos.size() - 1);
        }
    }

    /**
     * @return 最后一次手动调整是否调整过
     */
    public boolean lastManualSlimAdjusted() {
        // Reads without creating anything, unlike getLastManualStretchInfo. An empty list gives
        // false.
        if (manualInfos.isEmpty()) return false;
        ManualStretchInfo lastInfo = manualInfos.get(manualInfos.size() - 1);
        return lastInfo.adjusted();
    }

    /**
     * @return 手动调整中的某个调整过
     */
    public boolean usedManualStretch() {
        for (ManualStretchInfo info : manualInfos) {
            if (info.adjusted()) return true;
        }
        return false;
    }

    @Override
    public StretchEditInfo instanceCopy() {
        StretchEditInfo copy = new StretchEditInfo();

        copy.targetIndex = targetIndex;
        copy.autoStretchIntensity = autoStretchIntensity;
        for (ManualStretchInfo info : manualInfos) {
            copy.manualInfos.add(info.instanceCopy());
        }

        return copy;
    }

    /**
     * 一次手动调整的数据
     */
    public static class ManualStretchInfo {

        public float adjustTop;
        public float adjustBottom;
        public float manualIntensity;
        public TallerPos stretchPos;

        public boolean adjusted() {
            // Uses a 1e-5 tolerance around zero: 0.000001 counts as not adjusted, while 0.0001
            // counts as adjusted.
            return Math.abs(manualIntensity - 0f) > 1e-5;
        }

        public ManualStretchInfo instanceCopy() {
            ManualStretchInfo copy = new ManualStretchInfo();

            copy.adjustBottom = adjustBottom;
            copy.adjustTop = adjustTop;
            copy.manualIntensity = manualIntensity;
            // A null stretchPos stays null. Otherwise the copy gets a new TallerPos with the same
            // bounds.
            copy.stretchPos = stretchPos != null ? stretchPos.instanceCopy() : null;

            return copy;
        }
    }

    /**
     * 长高区域的上下边界线
     */
    public static class TallerPos {

        public float lineTop;
        public float lineBottom;

        public TallerPos() {

        }

        public TallerPos(float lineTop, float lineBottom) {
            this.lineTop = lineTop;
            this.lineBottom = lineBottom;
        }

        public TallerPos instanceCopy() {
            return new TallerPos(lineTop, lineBottom);
        }
    }
}
