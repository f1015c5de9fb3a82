/*
 * Holds the app-wide store of timed edit segments, with one list per edit kind, plus single
 * free-stretch and skin edit values. Callers reach the shared pool through getInstance and append
 * segments with the add methods. At playback or render time they ask for the edit infos whose
 * segment covers a given time. When several segments for the same target cover that time, the most
 * recently added one wins. Most methods lock the pool itself, and the generic private helpers work
 * on whichever list a public method passes in, so every edit kind follows the same search rules.
 */
package com.calvinia.muscle.editor.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SegmentPool {

    /**
     * Each list keeps segments in insertion order, and the lookups below treat later entries as
     * newer. Reordering a list therefore changes which segment wins.
     */
    private final List<EditSegment<FaceEditInfo>> faceEditSegmentList = new LinkedList<>();
    private final List<EditSegment<BeautyEditInfo>> beautyEditSegmentList = new LinkedList<>();
    private final List<EditSegment<SlimEditInfo>> slimEditSegmentList = new LinkedList<>();
    private final List<EditSegment<StretchEditInfo>> stretchEditSegmentList = new LinkedList<>();
    private final List<EditSegment<LegsSlimEditInfo>> legsSlimEditSegmentList = new LinkedList<>();
    private final List<EditSegment<StereoEditInfo>> stereoEditSegmentList = new LinkedList<>();
    private final List<EditSegment<BoobsEditInfo>> boobsEditSegmentList = new LinkedList<>();
    private final List<EditSegment<ButtsEditInfo>> buttsEditSegmentList = new LinkedList<>();
    private final List<EditSegment<NecksEditInfo>> necksEditSegmentList = new LinkedList<>();
    private final List<EditSegment<BellyEditInfo>> bellyEditSegmentList = new LinkedList<>();
    private final List<EditSegment<SkinEditInfo>> skinEditSegmentList = new LinkedList<>();
    private final List<EditSegment<FreeStretchEditInfo>> freeStretchEditSegmentList = new LinkedList<>();
    private final List<EditSegment<BeautyBodyEditInfo>> beautyBodyEditSegmentList = new LinkedList<>();

    /**
     * These are single values rather than timed segments. clear() leaves both untouched, and their
     * accessors do not take the pool lock.
     */
    private FreeStretchEditInfo freeStretchEditInfo;
    private SkinEditInfo skinEditInfo;

    /**
     * Removes only the first segment whose id matches and returns it, or null if none does; any
     * later segments with the same id stay in the list. Removal goes through the iterator so the
     * list is not changed behind the loop.
     */
    private synchronized <T extends BaseEditInfo> EditSegment<T> deleteSegmentById(List<EditSegment<T>> segmentList, int segmentId) {
        EditSegment<T> segment = null;
        Iterator<EditSegment<T>> it = segmentList.iterator();
        while (it.hasNext()) {
            EditSegment<T> sg = it.next();
            if (segmentId == sg.id) {
                segment = sg;
                it.remove();
                break;
            }
        }
        return segment;
    }

    /**
     * Scans the whole list without stopping, so the last match in list order is returned: the
     * newest segment added for that target whose timeWithin(time) holds. Segments without an
     * editInfo are skipped because their target cannot be read.
     */
    private synchronized <T extends BaseEditInfo> EditSegment<T> findContainTimeSegment(List<EditSegment<T>> segmentList, long time, int targetIndex) {
        EditSegment<T> ret = null;
        for (EditSegment<T> segment : segmentList) {
            if (segment.editInfo == null) {
                continue;
            }
            if (segment.editInfo.targetIndex == targetIndex && segment.timeWithin(time)) {
                ret = segment;
            }
        }
        return ret;
    }

    /**
     * Returns the segment for the target with the smallest startTime strictly after time, or null.
     * min starts at -1 to mean nothing has been found yet. Example: time 100 with start times 300,
     * 150, 150 takes 300, then 150 replaces it. The second 150 is not taken because the test is
     * strict, so the first 150 wins.
     */
    private synchronized <T extends BaseEditInfo> EditSegment<T> findNextSegment(List<EditSegment<T>> segmentList, long time, int targetIndex) {
        EditSegment<T> ret = null;
        long min = -1;
        for (EditSegment<T> segment : segmentList) {
            if (segment.editInfo == null) {
                continue;
            }
            if (segment.editInfo.targetIndex == targetIndex &&
                    segment.startTime > time && (min > segment.startTime || min == -1)) {
                ret = segment;
                min = segment.startTime;
            }
        }
        return ret;
    }

    /**
     * Returns the first segment with that id without removing it, or null if there is none.
     */
    private synchronized <T extends BaseEditInfo> EditSegment<T> findSegmentById(List<EditSegment<T>> segmentList, int segmentId) {
        for (EditSegment<T> segment : segmentList) {
            if (segmentId == segment.id) {
                return segment;
            }
        }
        return null;
    }

    /**
     * A targetIndex of -1 selects every segment, including those with a null editInfo. Any other
     * value selects only segments whose editInfo has that target. The result is a new list, so
     * callers may change it without touching the pool.
     */
    private synchronized <T extends BaseEditInfo> List<EditSegment<T>> findTargetSegments(List<EditSegment<T>> segmentList, int targetIndex) {
        List<EditSegment<T>> list = new ArrayList<>(segmentList.size());
        for (EditSegment<T> segment : segmentList) {
            if (targetIndex == -1 || (segment.editInfo != null && segment.editInfo.targetIndex == targetIndex)) {
                list.add(segment);
            }
        }
        return list;
    }

    /**
     * Uses the same selection rule as findTargetSegments but collects only the ids.
     */
    private synchronized <T extends BaseEditInfo> List<Integer> findTargetSegmentsId(List<EditSegment<T>> segmentList, int targetIndex) {
        List<Integer> list = new ArrayList<>(segmentList.size());
        for (EditSegment<T> segment : segmentList) {
            if (targetIndex == -1 || (segment.editInfo != null && segment.editInfo.targetIndex == targetIndex)) {
                list.add(Integer.valueOf(segment.id));
            }
        }
        return list;
    }

    /**
     * Empties destSegments, then fills it with segments that lie within the period and carry an
     * editInfo. The list is walked from the end, so the newest segments come first in the result.
     */
    private synchronized <T extends BaseEditInfo> void findTimePeriodSegment(List<EditSegment<T>> segmentList, List<EditSegment<T>> destSegments, long startTime, long endTime) {
        destSegments.clear();
        for (int i = segmentList.size() - 1; i >= 0; i--) {
            EditSegment<T> segment = segmentList.get(i);
            if (segment.withinPeriod(startTime, endTime) && segment.editInfo != null) {
                destSegments.add(segment);
            }
        }
    }

    /**
     * This overload always empties the destination before collecting.
     */
    private synchronized <T extends BaseEditInfo> void getAllEditInfo(List<EditSegment<T>> segmentList, List<T> destEditInfoList, long time) {
        getAllEditInfo(segmentList, destEditInfoList, time, true);
    }

    /**
     * Collects at most one edit info per target for the given time. Walking from the end adds the
     * newest covering segment for each target first, and older ones for that target are then
     * skipped. Example: a list [A target 0, B target 1, C target 0], all covering the time, gives
     * [C, B].
     */
    private synchronized <T extends BaseEditInfo> void getEditInfo(List<EditSegment<T>> segmentList, List<T> destEditInfoList, long time) {
        destEditInfoList.clear();
        if (segmentList.size() == 0) {
            return;
        }
        for (int i = segmentList.size() - 1; i >= 0; i--) {
            EditSegment<T> segment = segmentList.get(i);
            if (segment.timeWithin(time) && segment.editInfo != null) {
                boolean hasAdd = false;
                for (int j = 0; j < destEditInfoList.size(); j++) {
                    T tt = destEditInfoList.get(j);
                    if (tt.targetIndex == segment.editInfo.targetIndex) {
                        hasAdd = true;
                        break;
                    }
                }
                if (!hasAdd) {
                    destEditInfoList.add(segment.editInfo);
                }
            }
        }
    }

    /**
     * Follows the same per-target rule as getEditInfo but returns the segments themselves. Entries
     * in the destination always have an editInfo, which the inner loop relies on.
     */
    private synchronized <T extends BaseEditInfo> void getSegmentInfo(List<EditSegment<T>> segmentList, List<EditSegment<T>> destSegmentList, long time) {
        destSegmentList.clear();
        if (segmentList.size() == 0) {
            return;
        }
        for (int i = segmentList.size() - 1; i >= 0; i--) {
            EditSegment<T> segment = segmentList.get(i);
            if (segment.timeWithin(time) && segment.editInfo != null) {
                boolean hasAdd = false;
                for (int j = 0; j < destSegmentList.size(); j++) {
                    EditSegment<T> tt = destSegmentList.get(j);
                    if (tt.editInfo.targetIndex == segment.editInfo.targetIndex) {
                        hasAdd = true;
                        break;
                    }
                }
                if (!hasAdd) {
                    destSegmentList.add(segment);
                }
            }
        }
    }

    /**
     * Returns true if any segment covers the time, whether or not it has an editInfo; an empty
     * list gives false. Unlike the other helpers, it does not take the pool lock itself.
     */
    private <T extends BaseEditInfo> boolean hasSegment(List<EditSegment<T>> segmentList, long time) {
        if (segmentList.size() == 0) {
            return false;
        }
        for (int i = segmentList.size() - 1; i >= 0; i--) {
            EditSegment<T> segment = segmentList.get(i);
            if (segment.timeWithin(time)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The add methods append without checking ids or duplicates, so the added segment becomes the
     * newest in its list.
     */
    public synchronized void addBeautyBodySegment(EditSegment<BeautyBodyEditInfo> segment) {
        beautyBodyEditSegmentList.add(segment);
    }

    public synchronized void addBeautyESegment(EditSegment<BeautyEditInfo> segment) {
        beautyEditSegmentList.add(segment);
    }

    public synchronized void addBellySegment(EditSegment<BellyEditInfo> segment) {
        bellyEditSegmentList.add(segment);
    }

    public synchronized void addBoobSegment(EditSegment<BoobsEditInfo> segment) {
        boobsEditSegmentList.add(segment);
    }

    public synchronized void addButtsSegment(EditSegment<ButtsEditInfo> segment) {
        buttsEditSegmentList.add(segment);
    }

    public synchronized void addFaceSegment(EditSegment<FaceEditInfo> segment) {
        faceEditSegmentList.add(segment);
    }

    public synchronized void addLegLegsSlimSegment(EditSegment<LegsSlimEditInfo> segment) {
        legsSlimEditSegmentList.add(segment);
    }

    public synchronized void addNecksSegment(EditSegment<NecksEditInfo> segment) {
        necksEditSegmentList.add(segment);
    }

    public synchronized void addSlimSegment(EditSegment<SlimEditInfo> segment) {
        slimEditSegmentList.add(segment);
    }

    public synchronized void addStereoESegment(EditSegment<StereoEditInfo> segment) {
        stereoEditSegmentList.add(segment);
    }

    public synchronized void addStretchSegment(EditSegment<StretchEditInfo> segment) {
        stretchEditSegmentList.add(segment);
    }

    /**
     * Empties every segment list but keeps the free-stretch and skin values set through their
     * setters.
     */
    public synchronized void clear() {
        faceEditSegmentList.clear();
        beautyEditSegmentList.clear();
        slimEditSegmentList.clear();
        stretchEditSegmentList.clear();
        legsSlimEditSegmentList.clear();
        stereoEditSegmentList.clear();
        necksEditSegmentList.clear();
        buttsEditSegmentList.clear();
        boobsEditSegmentList.clear();
        bellyEditSegmentList.clear();
        skinEditSegmentList.clear();
        freeStretchEditSegmentList.clear();
        beautyBodyEditSegmentList.clear();
    }

    /**
     * Each find...Segment(targetIndex) asks findContainTimeSegment for time 0. It returns the
     * newest segment for that target whose timeWithin(0) holds, or null.
     */
    public EditSegment<BeautyBodyEditInfo> findBeautyBodySegment(int targetIndex) {
        return findContainTimeSegment(beautyBodyEditSegmentList, 0, targetIndex);
    }

    public EditSegment<BeautyEditInfo> findBeautyESegment(int targetIndex) {
        return findContainTimeSegment(beautyEditSegmentList, 0, targetIndex);
    }

    public EditSegment<BellyEditInfo> findBellySegment(int targetIndex) {
        return findContainTimeSegment(bellyEditSegmentList, 0, targetIndex);
    }

    public EditSegment<BoobsEditInfo> findBoobSegment(int targetIndex) {
        return findContainTimeSegment(boobsEditSegmentList, 0, targetIndex);
    }

    public EditSegment<ButtsEditInfo> findButtsSegment(int targetIndex) {
        return findContainTimeSegment(buttsEditSegmentList, 0, targetIndex);
    }

    public EditSegment<FaceEditInfo> findFaceSegment(int targetIndex) {
        return findContainTimeSegment(faceEditSegmentList, 0, targetIndex);
    }

    public EditSegment<LegsSlimEditInfo> findLegsSlimSegment(int targetIndex) {
        return findContainTimeSegment(legsSlimEditSegmentList, 0, targetIndex);
    }

    public EditSegment<NecksEditInfo> findNecksSegment(int targetIndex) {
        return findContainTimeSegment(necksEditSegmentList, 0, targetIndex);
    }

    public EditSegment<SlimEditInfo> findSlimSegment(int targetIndex) {
        return findContainTimeSegment(slimEditSegmentList, 0, targetIndex);
    }

    public EditSegment<StereoEditInfo> findStereoESegment(int targetIndex) {
        return findContainTimeSegment(stereoEditSegmentList, 0, targetIndex);
    }

    public EditSegment<StretchEditInfo> findStretchSegment(int targetIndex) {
        return findContainTimeSegment(stretchEditSegmentList, 0, targetIndex);
    }

    /**
     * Returns a fresh list that joins several body-related lists. The segments inside are shared
     * with the pool, but adding to or removing from the returned list does not change the pool.
     * Raw EditSegment is used because the lists hold different edit info types.
     */
    public synchronized List<EditSegment> getAllBodySegments() {
        List<EditSegment> list = new ArrayList<>(slimEditSegmentList);
        list.addAll(stretchEditSegmentList);
        list.addAll(legsSlimEditSegmentList);
        list.addAll(boobsEditSegmentList);
        list.addAll(buttsEditSegmentList);
        list.addAll(necksEditSegmentList);
        list.addAll(beautyBodyEditSegmentList);
        return list;
    }

    /**
     * Built the same way as getAllBodySegments. Beauty-body segments appear in both this list and
     * getAllBodySegments.
     */
    public synchronized List<EditSegment> getAllFaceSegments() {
        List<EditSegment> list = new ArrayList<>(faceEditSegmentList);
        list.addAll(beautyEditSegmentList);
        list.addAll(stereoEditSegmentList);
        list.addAll(freeStretchEditSegmentList);
        list.addAll(beautyBodyEditSegmentList);
        return list;
    }

    /**
     * Each get...EditInfo(list, time) replaces the caller's list contents with one edit info per
     * target active at that time, using getEditInfo.
     */
    public synchronized void getBeautyBodyEditInfo(List<BeautyBodyEditInfo> beautyBodyEditInfos, long time) {
        getEditInfo(beautyBodyEditSegmentList, beautyBodyEditInfos, time);
    }

    /**
     * The segment list getters return the live internal list, not a copy. Changes made through it
     * alter the pool, and iterating it after the getter returns happens outside the pool lock.
     */
    public synchronized List<EditSegment<BeautyBodyEditInfo>> getBeautyBodySegmentList() {
        return beautyBodyEditSegmentList;
    }

    public synchronized void getBeautyEditInfo(List<BeautyEditInfo> beautyEditInfos, long time) {
        getEditInfo(beautyEditSegmentList, beautyEditInfos, time);
    }

    public synchronized List<EditSegment<BeautyEditInfo>> getBeautySegmentList() {
        return beautyEditSegmentList;
    }

    public synchronized void getBellyEditInfo(List<BellyEditInfo> bellyEditInfo, long time) {
        getEditInfo(bellyEditSegmentList, bellyEditInfo, time);
    }

    public synchronized List<EditSegment<BellyEditInfo>> getBellySegmentList() {
        return bellyEditSegmentList;
    }

    public synchronized void getBoobEditInfo(List<BoobsEditInfo> boobsEditInfos, long time) {
        getEditInfo(boobsEditSegmentList, boobsEditInfos, time);
    }

    public synchronized List<EditSegment<BoobsEditInfo>> getBoobSegmentList() {
        return boobsEditSegmentList;
    }

    public synchronized void getButtsEditInfo(List<ButtsEditInfo> buttsEditInfos, long time) {
        getEditInfo(buttsEditSegmentList, buttsEditInfos, time);
    }

    public synchronized List<EditSegment<ButtsEditInfo>> getButtsSegmentList() {
        return buttsEditSegmentList;
    }

    public synchronized void getFaceEditInfo(List<FaceEditInfo> faceEditInfos, long time) {
        getEditInfo(faceEditSegmentList, faceEditInfos, time);
    }

    public synchronized List<EditSegment<FaceEditInfo>> getFaceSegmentList() {
        return faceEditSegmentList;
    }

    public FreeStretchEditInfo getFreeStretchEditInfo() {
        return freeStretchEditInfo;
    }

    public synchronized void getLegsSlimEditInfo(List<LegsSlimEditInfo> bodySlimsEditInfos, long time) {
        getEditInfo(legsSlimEditSegmentList, bodySlimsEditInfos, time);
    }

    public synchronized List<EditSegment<LegsSlimEditInfo>> getLegsSlimSegmentList() {
        return legsSlimEditSegmentList;
    }

    public synchronized void getNecksEditInfo(List<NecksEditInfo> necksEditInfos, long time) {
        getEditInfo(necksEditSegmentList, necksEditInfos, time);
    }

    public synchronized List<EditSegment<NecksEditInfo>> getNecksSegmentList() {
        return necksEditSegmentList;
    }

    public SkinEditInfo getSkinEditInfo() {
        return skinEditInfo;
    }

    public synchronized void getSlimEditInfo(List<SlimEditInfo> slimEditInfos, long time) {
        getEditInfo(slimEditSegmentList, slimEditInfos, time);
    }

    public synchronized List<EditSegment<SlimEditInfo>> getSlimSegmentList() {
        return slimEditSegmentList;
    }

    public synchronized void getStereoEditInfo(List<StereoEditInfo> stereoEditInfos, long time) {
        getEditInfo(stereoEditSegmentList, stereoEditInfos, time);
    }

    public synchronized List<EditSegment<StereoEditInfo>> getStereoSegmentList() {
        return stereoEditSegmentList;
    }

    public synchronized void getStretchEditInfo(List<StretchEditInfo> stretchEditInfos, long time) {
        getEditInfo(stretchEditSegmentList, stretchEditInfos, time);
    }

    public synchronized List<EditSegment<StretchEditInfo>> getStretchSegmentList() {
        return stretchEditSegmentList;
    }

    public void setFreeStretchEditInfo(FreeStretchEditInfo freeStretchEditInfo) {
        this.freeStretchEditInfo = freeStretchEditInfo;
    }

    public void setSkinEditInfo(SkinEditInfo skinEditInfo) {
        this.skinEditInfo = skinEditInfo;
    }

    /**
     * With clearDest false, results are appended to what the destination already holds, so several
     * lists can be gathered into one. Unlike getEditInfo, every covering segment's edit info is
     * added, newest first, so one target can appear more than once.
     */
    private synchronized <T extends BaseEditInfo> void getAllEditInfo(List<EditSegment<T>> segmentList, List<T> destEditInfoList, long time, boolean clearDest) {
        if (clearDest) {
            destEditInfoList.clear();
        }
        if (segmentList.size() == 0) {
            return;
        }
        for (int i = segmentList.size() - 1; i >= 0; i--) {
            EditSegment<T> segment = segmentList.get(i);
            if (segment.timeWithin(time) && segment.editInfo != null) {
                destEditInfoList.add(segment.editInfo);
            }
        }
    }

    /**
     * Works like the targeted version but ignores targetIndex: it returns the last segment in the
     * list that has an editInfo and covers the time.
     */
    private synchronized <T extends BaseEditInfo> EditSegment<T> findContainTimeSegment(List<EditSegment<T>> segmentList, long time) {
        EditSegment<T> ret = null;
        for (EditSegment<T> segment : segmentList) {
            if (segment.editInfo == null) {
                continue;
            }
            if (segment.timeWithin(time)) {
                ret = segment;
            }
        }
        return ret;
    }

    /**
     * The instance is created when InstanceHolder is first loaded, which the JVM does once on the
     * first getInstance call, so no extra locking is needed here.
     */
    public static SegmentPool getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The constructor is private so that getInstance is the only way to obtain a pool.
     */
    private SegmentPool() {
    }

    private static class InstanceHolder {

        private final static SegmentPool instance = new SegmentPool();

    }

}
