/*
 * Keeps one process-wide set of edit rounds for the image editor, with a separate ordered list for
 * each kind of edit (face, beauty, waist, stickers, tone and so on). The add methods append to the
 * end of a list, so each list is in insertion order. The delete, find and per-kind info getters
 * search a list from the front by round id, and a few private generic helpers do the shared work
 * for every kind. Every method that reads or changes a list through the pool is synchronized on
 * the single instance, except the list getters, which hand out the live list itself. clear empties
 * every kind at once, while each per-kind clear method empties only its own list.
 */
package com.calvinia.muscle.editor.model.image;

import com.calvinia.muscle.editor.bean.RoundArmsInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RoundPool {

    /**
     * Each edit kind has its own list. Each field is final, so the list object is never replaced,
     * only emptied or refilled. Every list starts empty and holds its rounds oldest first, in the
     * order the add methods appended them.
     */
    private final List<EditRound<RoundFaceInfo>> faceEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundBeautyInfo>> beautyEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundWaistInfo>> waistEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundLegsInfo>> legsEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundStereoInfo>> stereoEditRoundList= new LinkedList<>();
    private final List<EditRound<RoundFilterInfo>> filterEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundEyesInfo>> eyesEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundBellyInfo>> bellyEditRoundList = new LinkedList<>();
    /**
     * The abs, pectorals, tattoo and beard lists all hold RoundStickerInfo rounds but stay
     * separate. An id is looked up only in the list of the kind asked for, so the same id in two
     * of these lists names two different rounds.
     */
    private final List<EditRound<RoundStickerInfo>> absEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundStickerInfo>> pectoralsEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundStickerInfo>> tattooEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundStickerInfo>> beardEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundArmsInfo>> armsEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundBeautyBodyInfo>> beautyBodyEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundFreeStretchInfo>> freeStretchRoundList = new LinkedList<>();
    private final List<EditRound<RoundSkinInfo>> skinEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundChestInfo>> chestEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundHipInfo>> hipEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundToneInfo>> toneEditRoundList = new LinkedList<>();
    private final List<EditRound<RoundReshapeInfo>> reshapeEditRoundList = new LinkedList<>();

    /**
     * Holder idiom: the JVM initializes InstanceHolder, and so builds the pool, only on the first
     * getInstance call. Class initialization runs once, even when several threads make that first
     * call together, so exactly one RoundPool is ever created.
     */
    private static class InstanceHolder {
        private static final RoundPool instance = new RoundPool();
    }

    public static RoundPool getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Private, so getInstance is the only way to reach the pool and all callers share the same
     * lists.
     */
    private RoundPool() {

    }

    /**
     * Walks the list from the front, removes the first round whose id matches and returns it, or
     * returns null if no round has that id. With duplicate ids only the earliest-added match goes.
     * Example: ids [3, 7, 3], deleting 3 leaves [7, 3] and returns the first round with id 3.
     */
    private synchronized <T extends RoundBaseInfo> EditRound<T> deleteRoundById(List<EditRound<T>> roundList , int id) {
        Iterator<EditRound<T>> iterator = roundList.iterator();
        while (iterator.hasNext()) {
            EditRound<T> round = iterator.next();
            if (id == round.id) {
                // Removing through the iterator unlinks the node the walk is already on, so the
                // list is not searched a second time to find the element to drop.
                iterator.remove();
                return round;
            }
        }
        return null;
    }

    /**
     * Copies the ids into a new ArrayList sized to the list, keeping list order, oldest first. An
     * empty pool list gives an empty result, never null. Later changes to the pool do not alter a
     * list already returned.
     */
    private synchronized <T extends RoundBaseInfo> List<Integer> findAllRoundsId(List<EditRound<T>> roundList) {
        Iterator<EditRound<T>> iterator = roundList.iterator();
        List<Integer> list = new ArrayList<>(roundList.size());
        while (iterator.hasNext()) {
            EditRound<T> round = iterator.next();
            list.add(round.id);
        }
        return list;
    }

    /**
     * Linear search from the front that returns the first round with a matching id, or null. The
     * round itself is returned, not a copy, so changes made to it are seen by the pool.
     */
    private synchronized <T extends RoundBaseInfo> EditRound<T> findRoundById(List<EditRound<T>> roundList , int id) {
        for (EditRound<T> round : roundList) {
            if (id == round.id) {
                return round;
            }
        }
        return null;
    }

    /**
     * Overload that always empties the target list before filling it.
     */
    private synchronized <T extends RoundBaseInfo> void getAllRoundEditInfo(List<EditRound<T>> roundList , List<T> list) {
        getAllRoundEditInfo(roundList, list, true);
    }

    /**
     * Fills list with the editInfo of each round, walking from the last-added round back to the
     * first, so the newest edit comes first. Rounds whose editInfo is null are skipped. Example:
     * rounds A, B, C with B's editInfo null gives [C, A]. With needClear false, results are
     * appended after whatever list already holds.
     */
    private synchronized <T extends RoundBaseInfo> void getAllRoundEditInfo(List<EditRound<T>> roundList , List<T> list, boolean needClear) {
        if (needClear) {
            list.clear();
        }
        // The clear above has already run at this point, so an empty pool list leaves the target
        // empty when needClear is true and unchanged when it is false.
        if (roundList.size() == 0) {
            return;
        }
        for (int i = roundList.size() - 1 ; i >= 0 ; i --) {
            EditRound<T> round = roundList.get(i);
            if (round.editInfo != null) {
                list.add(round.editInfo);
            }
        }
    }

    /**
     * Empties all twenty lists inside one synchronized call, so no other synchronized pool method
     * can observe some kinds emptied while others still hold rounds.
     */
    public synchronized void clear() {
        faceEditRoundList.clear();
        beautyEditRoundList.clear();
        waistEditRoundList.clear();
        legsEditRoundList.clear();
        filterEditRoundList.clear();
        stereoEditRoundList.clear();
        eyesEditRoundList.clear();
        bellyEditRoundList.clear();
        absEditRoundList.clear();
        pectoralsEditRoundList.clear();
        tattooEditRoundList.clear();
        beardEditRoundList.clear();
        armsEditRoundList.clear();
        beautyBodyEditRoundList.clear();
        freeStretchRoundList.clear();
        skinEditRoundList.clear();
        chestEditRoundList.clear();
        hipEditRoundList.clear();
        toneEditRoundList.clear();
        reshapeEditRoundList.clear();
    }

    /**
     * Appends to the end without checking for an existing round with the same id, so duplicates
     * can be stored. The find and delete methods then act only on the earliest of them.
     */
    public synchronized void addFaceRound(EditRound<RoundFaceInfo> round) {
        faceEditRoundList.add(round);
    }

    public synchronized void addBeautyRound(EditRound<RoundBeautyInfo> round) {
        beautyEditRoundList.add(round);
    }

    public synchronized void addWaistRound(EditRound<RoundWaistInfo> round) {
        waistEditRoundList.add(round);
    }

    public synchronized void addLegsRound(EditRound<RoundLegsInfo> round) {
        legsEditRoundList.add(round);
    }

    public synchronized void addFilterRound(EditRound<RoundFilterInfo> round) {
        filterEditRoundList.add(round);
    }

    public synchronized void addStereoRound(EditRound<RoundStereoInfo> stereoRound) {
        stereoEditRoundList.add(stereoRound);
    }

    public synchronized void addEyesRound(EditRound<RoundEyesInfo> eyesRound) {
        eyesEditRoundList.add(eyesRound);
    }

    public synchronized void addBellyRound(EditRound<RoundBellyInfo> round) {
        bellyEditRoundList.add(round);
    }

    /**
     * The four sticker kinds share one round type, so the compiler cannot tell them apart. The
     * kind is decided only by which add method is called: an abs round passed to addTattooRound is
     * stored and later found among tattoo rounds.
     */
    public synchronized void addAbsRound(EditRound<RoundStickerInfo> round) {
        absEditRoundList.add(round);
    }

    public synchronized void addPectoralsRound(EditRound<RoundStickerInfo> round) {
        pectoralsEditRoundList.add(round);
    }

    public synchronized void addTattooRound(EditRound<RoundStickerInfo> round) {
        tattooEditRoundList.add(round);
    }

    public synchronized void addBeardRound(EditRound<RoundStickerInfo> round) {
        beardEditRoundList.add(round);
    }

    public synchronized void addArmsRound(EditRound<RoundArmsInfo> round) {
        armsEditRoundList.add(round);
    }

    public synchronized void addBeautyBodyRound(EditRound<RoundBeautyBodyInfo> round) {
        beautyBodyEditRoundList.add(round);
    }

    public synchronized void addFreeStretchRound(EditRound<RoundFreeStretchInfo> round) {
        freeStretchRoundList.add(round);
    }

    public synchronized void addSkinRound(EditRound<RoundSkinInfo> round) {
        skinEditRoundList.add(round);
    }

    public synchronized void addChestRound(EditRound<RoundChestInfo> round) {
        chestEditRoundList.add(round);
    }

    public synchronized void addHipRound(EditRound<RoundHipInfo> round) {
        hipEditRoundList.add(round);
    }

    public synchronized void addToneRound(EditRound<RoundToneInfo> round) {
        toneEditRoundList.add(round);
    }

    public synchronized void addReshapeRound(EditRound<RoundReshapeInfo> round) {
        reshapeEditRoundList.add(round);
    }

    //删除face
    public synchronized EditRound<RoundFaceInfo> deleteFaceRound(int id) {
        // Returns the removed round, or null when no face round has this id, so callers can tell
        // whether anything was removed.
        return deleteRoundById(faceEditRoundList, id);
    }

    public synchronized EditRound<RoundBeautyInfo> deleteBeautyRound(int id) {
        return deleteRoundById(beautyEditRoundList, id);
    }

    public synchronized EditRound<RoundWaistInfo> deleteWaistRound(int id) {
        return deleteRoundById(waistEditRoundList, id);
    }

    public synchronized EditRound<RoundLegsInfo> deleteLegsRound(int id) {
        return deleteRoundById(legsEditRoundList, id);
    }

    public synchronized EditRound<RoundFilterInfo> deleteFilterRound(int id) {
        return deleteRoundById(filterEditRoundList, id);
    }

    public synchronized EditRound<RoundStereoInfo> deleteStereoRound(int id) {
        return deleteRoundById(stereoEditRoundList, id);
    }

    public synchronized EditRound<RoundEyesInfo> deleteEyesRound(int id) {
        return deleteRoundById(eyesEditRoundList, id);
    }

    public synchronized EditRound<RoundBellyInfo> deleteBellyRound(int id) {
        return deleteRoundById(bellyEditRoundList, id);
    }

    /**
     * Searches only the abs list, even though a round with the same id may exist among the other
     * sticker kinds.
     */
    public synchronized EditRound<RoundStickerInfo> deleteAbsRound(int id) {
        return deleteRoundById(absEditRoundList, id);
    }

    public synchronized EditRound<RoundStickerInfo> deletePectoralsRound(int id) {
        return deleteRoundById(pectoralsEditRoundList, id);
    }

    public synchronized EditRound<RoundStickerInfo> deleteTattooRound(int id) {
        return deleteRoundById(tattooEditRoundList, id);
    }

    public synchronized EditRound<RoundStickerInfo> deleteBeardRound(int id) {
        return deleteRoundById(beardEditRoundList, id);
    }

    public synchronized EditRound<RoundArmsInfo> deleteArmsRound(int id) {
        return deleteRoundById(armsEditRoundList, id);
    }

    public synchronized EditRound<RoundBeautyBodyInfo> deleteBeautyBodyRound(int id) {
        return deleteRoundById(beautyBodyEditRoundList, id);
    }

    public synchronized EditRound<RoundFreeStretchInfo> deleteFreeStretchRound(int id) {
        return deleteRoundById(freeStretchRoundList, id);
    }

    public synchronized EditRound<RoundSkinInfo> deleteSkinRound(int id) {
        return deleteRoundById(skinEditRoundList, id);
    }

    public synchronized EditRound<RoundChestInfo> deleteChestRound(int id) {
        return deleteRoundById(chestEditRoundList, id);
    }

    public synchronized EditRound<RoundHipInfo> deleteHipRound(int id) {
        return deleteRoundById(hipEditRoundList, id);
    }

    public synchronized EditRound<RoundToneInfo> deleteToneRound(int id) {
        return deleteRoundById(toneEditRoundList, id);
    }

    public synchronized EditRound<RoundReshapeInfo> deleteReshapeRound(int id) {
        return deleteRoundById(reshapeEditRoundList, id);
    }

    //find
    public synchronized EditRound<RoundFaceInfo> findFaceRound(int id) {
        // Returns the stored round itself rather than a copy, so edits made to it change what the
        // pool holds.
        return findRoundById(faceEditRoundList, id);
    }

    public synchronized EditRound<RoundBeautyInfo> findBeautyRound(int id) {
        return findRoundById(beautyEditRoundList, id);
    }

    public synchronized EditRound<RoundWaistInfo> findWaistRound(int id) {
        return findRoundById(waistEditRoundList, id);
    }

    public synchronized EditRound<RoundLegsInfo> findLegsRound(int id) {
        return findRoundById(legsEditRoundList, id);
    }

    public synchronized EditRound<RoundFilterInfo> findFilterRound(int id) {
        return findRoundById(filterEditRoundList, id);
    }

    public synchronized EditRound<RoundStereoInfo> findStereoRound(int id) {
        return findRoundById(stereoEditRoundList, id);
    }

    public synchronized EditRound<RoundEyesInfo> findEyesRound(int id) {
        return findRoundById(eyesEditRoundList, id);
    }

    public synchronized EditRound<RoundBellyInfo> findBellyRound(int id) {
        return findRoundById(bellyEditRoundList, id);
    }

    /**
     * Like the delete methods, searches only the abs list and returns the earliest round with a
     * matching id.
     */
    public synchronized EditRound<RoundStickerInfo> findAbsRound(int id) {
        return findRoundById(absEditRoundList, id);
    }

    public synchronized EditRound<RoundStickerInfo> findPectoralsRound(int id) {
        return findRoundById(pectoralsEditRoundList, id);
    }

    public synchronized EditRound<RoundStickerInfo> findTattooRound(int id) {
        return findRoundById(tattooEditRoundList, id);
    }

    public synchronized EditRound<RoundStickerInfo> findBeardRound(int id) {
        return findRoundById(beardEditRoundList, id);
    }

    public synchronized EditRound<RoundArmsInfo> findArmsRound(int id) {
        return findRoundById(armsEditRoundList, id);
    }

    public synchronized EditRound<RoundBeautyBodyInfo> findBeautyBodyRound(int id) {
        return findRoundById(beautyBodyEditRoundList, id);
    }

    public synchronized EditRound<RoundFreeStretchInfo> findFreeStretchRound(int id) {
        return findRoundById(freeStretchRoundList, id);
    }

    public synchronized EditRound<RoundSkinInfo> findSkinRound(int id) {
        return findRoundById(skinEditRoundList, id);
    }

    public synchronized EditRound<RoundChestInfo> findChestRound(int id) {
        return findRoundById(chestEditRoundList, id);
    }

    public synchronized EditRound<RoundHipInfo> findHipRound(int id) {
        return findRoundById(hipEditRoundList, id);
    }

    public synchronized EditRound<RoundToneInfo> findToneRound(int id) {
        return findRoundById(toneEditRoundList, id);
    }

    public synchronized EditRound<RoundReshapeInfo> findReshapeRound(int id) {
        return findRoundById(reshapeEditRoundList, id);
    }

    //clear
    public synchronized void clearFaceRound() {
        // Empties only the face list; every other kind keeps its rounds.
        faceEditRoundList.clear();
    }

    public synchronized void clearBeautyRound() {
        beautyEditRoundList.clear();
    }

    public synchronized void clearToneRound() {
        toneEditRoundList.clear();
    }

    public synchronized void clearWaistRound() {
        waistEditRoundList.clear();
    }

    public synchronized void clearLegsRound() {
        legsEditRoundList.clear();
    }

    public synchronized void clearFilterRound() {
        filterEditRoundList.clear();
    }

    public synchronized void clearStereoRound() {
        stereoEditRoundList.clear();
    }

    public synchronized void clearEyesRound() {
        eyesEditRoundList.clear();
    }

    public synchronized void clearBellyRound() {
        bellyEditRoundList.clear();
    }

    public synchronized void clearAbsRound() {
        absEditRoundList.clear();
    }

    public synchronized void clearPectoralsRound() {
        pectoralsEditRoundList.clear();
    }

    public synchronized void clearTattooRound() {
        tattooEditRoundList.clear();
    }

    public synchronized void clearBeardRound() {
        beardEditRoundList.clear();
    }

    public synchronized void clearArmsRound() {
        armsEditRoundList.clear();
    }

    public synchronized void clearBeautyBodyRound() {
        beautyBodyEditRoundList.clear();
    }

    public synchronized void clearFreeStretchRound() {
        freeStretchRoundList.clear();
    }

    public synchronized void clearSkinRound() {
        skinEditRoundList.clear();
    }

    public synchronized void clearChestRound() {
        chestEditRoundList.clear();
    }

    public synchronized void clearHipRound() {
        hipEditRoundList.clear();
    }

    public synchronized void clearReshapeRound() {
        reshapeEditRoundList.clear();
    }

    //find editInfo
    public synchronized RoundFaceInfo getRoundFaceInfo(int id) {
        // Null means either that no face round has this id or that the round's editInfo is null.
        // The two cases cannot be told apart here; findFaceRound shows whether the round exists.
        EditRound<RoundFaceInfo> round = findRoundById(faceEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundToneInfo getRoundToneInfo(int id) {
        EditRound<RoundToneInfo> round = findRoundById(toneEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundSkinInfo getRoundSkinInfo(int id) {
        EditRound<RoundSkinInfo> round = findRoundById(skinEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundEyesInfo getRoundEyesInfo(int id) {
        EditRound<RoundEyesInfo> round = findRoundById(eyesEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundBeautyInfo getRoundBeautyInfo(int id) {
        EditRound<RoundBeautyInfo> round = findRoundById(beautyEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundLegsInfo getRoundLegsInfo(int id) {
        EditRound<RoundLegsInfo> round = findRoundById(legsEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * Tattoo and beard info both come back as RoundStickerInfo, but each is looked up in its own
     * list by id.
     */
    public synchronized RoundStickerInfo getRoundTattooInfo(int id) {
        EditRound<RoundStickerInfo> round = findRoundById(tattooEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundWaistInfo getRoundWaistInfo(int id) {
        EditRound<RoundWaistInfo> round = findRoundById(waistEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundBellyInfo getRoundBellyInfo(int id) {
        EditRound<RoundBellyInfo> round = findRoundById(bellyEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundStickerInfo getRoundBeardInfo(int id) {
        EditRound<RoundStickerInfo> round = findRoundById(beardEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundArmsInfo getRoundArmsInfo(int id) {
        EditRound<RoundArmsInfo> round = findRoundById(armsEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundBeautyBodyInfo getRoundBeautyBodyInfo(int id) {
        EditRound<RoundBeautyBodyInfo> round = findRoundById(beautyBodyEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundFreeStretchInfo getRoundFreeStretchInfo(int id) {
        EditRound<RoundFreeStretchInfo> round = findRoundById(freeStretchRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundStereoInfo getRoundStereoInfo(int id) {
        EditRound<RoundStereoInfo> round = findRoundById(stereoEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundFilterInfo getRoundFilterInfo(int id) {
        EditRound<RoundFilterInfo> round = findRoundById(filterEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundChestInfo getRoundChestInfo(int id) {
        EditRound<RoundChestInfo> round = findRoundById(chestEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundHipInfo getRoundHipInfo(int id) {
        EditRound<RoundHipInfo> round = findRoundById(hipEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundReshapeInfo getRoundReshapeInfo(int id) {
        EditRound<RoundReshapeInfo> round = findRoundById(reshapeEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    /**
     * Named differently from the getRound...Info methods but works the same way, searching only
     * the abs list and returning null for a missing round or a null editInfo.
     */
    public synchronized RoundStickerInfo getAbsStickerInfo(int id) {
        EditRound<RoundStickerInfo> round = findRoundById(absEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    public synchronized RoundStickerInfo getPectoralsStickerInfo(int id) {
        EditRound<RoundStickerInfo> round = findRoundById(pectoralsEditRoundList, id);
        return round != null ? round.editInfo : null;
    }

    //for list
    public List<EditRound<RoundFaceInfo>> getFaceRoundList() {
        // Not synchronized, and returns the live list itself, not a copy. Additions or removals
        // made through it change the pool directly, and it reflects later pool calls. A caller
        // that synchronizes on the pool instance while iterating makes the pool's synchronized
        // methods wait until it is done.
        return faceEditRoundList;
    }

    public List<EditRound<RoundBeautyInfo>> getBeautyRoundList() {
        return beautyEditRoundList;
    }

    public List<EditRound<RoundWaistInfo>> getWaistRoundList() {
        return waistEditRoundList;
    }

    public List<EditRound<RoundLegsInfo>> getLegsRoundList() {
        return legsEditRoundList;
    }

    public List<EditRound<RoundFilterInfo>> getFilterRoundList() {
        return filterEditRoundList;
    }

    public List<EditRound<RoundStereoInfo>> getStereoRoundList() {
        return stereoEditRoundList;
    }

    public List<EditRound<RoundEyesInfo>> getEyesRoundList() {
        return eyesEditRoundList;
    }

    public List<EditRound<RoundBellyInfo>> getBellyRoundList() {
        return bellyEditRoundList;
    }

    /**
     * The sticker list getters also return the live list, so clearing it here empties the pool's
     * abs rounds just as clearAbsRound would.
     */
    public List<EditRound<RoundStickerInfo>> getAbsEditRoundList() {
        return absEditRoundList;
    }

    public List<EditRound<RoundStickerInfo>> getPectoralsEditRoundList() {
        return pectoralsEditRoundList;
    }

    public List<EditRound<RoundStickerInfo>> getTattooEditRoundList() {
        return tattooEditRoundList;
    }

    public List<EditRound<RoundStickerInfo>> getBeardEditRoundList() {
        return beardEditRoundList;
    }

    public List<EditRound<RoundArmsInfo>> getArmsEditRoundList() {
        return armsEditRoundList;
    }

    public List<EditRound<RoundBeautyBodyInfo>> getBeautyBodyRoundList() {
        return beautyBodyEditRoundList;
    }

    public List<EditRound<RoundFreeStretchInfo>> getFreeStretchEditRoundList() {
        return freeStretchRoundList;
    }

    public List<EditRound<RoundSkinInfo>> getSkinRoundList() {
        return skinEditRoundList;
    }

    public List<EditRound<RoundChestInfo>> getChestRoundList() {
        return chestEditRoundList;
    }

    public List<EditRound<RoundHipInfo>> getHipRoundList() {
        return hipEditRoundList;
    }

    public List<EditRound<RoundToneInfo>> getToneRoundList() {
        return toneEditRoundList;
    }

    public List<EditRound<RoundReshapeInfo>> getReshapeRoundList() {
        return reshapeEditRoundList;
    }

    //for id
    public synchronized List<Integer> findBeautyRoundsId() {
        // Returns a fresh snapshot of the beauty round ids in insertion order. The snapshot stays
        // unchanged if beauty rounds are later added or removed, and it is empty, not null, when
        // there are none.
        return findAllRoundsId(beautyEditRoundList);
    }

    public synchronized List<Integer> findBeautyBodyRoundsId() {
        // Same snapshot behaviour, over the beauty-body list.
        return findAllRoundsId(beautyBodyEditRoundList);
    }

    public synchronized List<Integer> findStereoRoundsId() {
        // Same snapshot behaviour, over the stereo list.
        return findAllRoundsId(stereoEditRoundList);
    }

    public synchronized List<Integer> findEyesRoundsId() {
        // Same snapshot behaviour, over the eyes list. Duplicate ids appear as many times as they
        // were added.
        return findAllRoundsId(eyesEditRoundList);
    }
}
