/*
 * Color-tone settings for one round: a map from an integer key to a float progress value, and an
 * ordered list of ReshapeHistory entries for selective adjustments. instanceCopy, updateInfo and
 * getSelectivePointsInfoList copy each entry through ReshapeHistory.copy and copy the map entries,
 * while addSelectivePointsInfo and findLastSelectivePointsInfo work with the stored objects
 * themselves.
 */
package com.calvinia.muscle.editor.model.image;

import com.calvinia.muscle.editor.view.manualadjust.ReshapeHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @describe 调色信息
 */
public class RoundToneInfo extends RoundBaseInfo {

    /**
     * ConcurrentHashMap rejects null keys and values, so every stored progress must be a real
     * Float.
     */
    public final ConcurrentHashMap<Integer, Float> toneProgress = new ConcurrentHashMap<>();
    public List<ReshapeHistory> selectivePointsInfoList = new ArrayList<>();

    /**
     * @describe 请使用{@link #RoundToneInfo(int)}
     */
    @Deprecated
    public RoundToneInfo() {
    }

    public RoundToneInfo(int roundId) {
        super(roundId);
    }

    @Override
    public RoundToneInfo instanceCopy() {
        RoundToneInfo info = new RoundToneInfo(roundId);
        for (ReshapeHistory selectivePointsInfo : selectivePointsInfoList) {
            info.selectivePointsInfoList.add(selectivePointsInfo.copy());
        }
        info.toneProgress.putAll(toneProgress);
        return info;
    }

    /**
     * 精调
     */
    public void addSelectivePointsInfo(ReshapeHistory reshapeHistory) {
        selectivePointsInfoList.add(reshapeHistory);
    }

    public ConcurrentHashMap<Integer, Float> getToneProgress() {
        // Snapshot copy; writes to the returned map do not reach this round.
        return new ConcurrentHashMap<>(toneProgress);
    }

    public List<ReshapeHistory> getSelectivePointsInfoList() {
        List<ReshapeHistory> reshapeHistoryList = new ArrayList<>();
        if (selectivePointsInfoList==null){
            return reshapeHistoryList;
        }
        // Iterates over a copied list, so additions to the field during the loop do not disturb
        // it; each entry is then copied.
        List<ReshapeHistory> temp=new ArrayList<>(selectivePointsInfoList);
        for (ReshapeHistory reshapeHistory : temp) {
            reshapeHistoryList.add(reshapeHistory.copy());
        }
        return reshapeHistoryList;
    }


    public ReshapeHistory findLastSelectivePointsInfo() {
        // Returns the live last entry, not a copy, or null when the list is empty.
        return selectivePointsInfoList.isEmpty() ? null : selectivePointsInfoList.get(selectivePointsInfoList.size() - 1);
    }

    public void updateInfo(RoundToneInfo info) {
        if (info == null) {
            return;
        }
        // A null list in info keeps this object's current list, while toneProgress is replaced in
        // every case.
        if (info.selectivePointsInfoList != null) {
            this.selectivePointsInfoList.clear();
            for (ReshapeHistory selectivePointsInfo : info.selectivePointsInfoList) {
                this.selectivePointsInfoList.add(selectivePointsInfo.copy());
            }
        }

        this.toneProgress.clear();
        this.toneProgress.putAll(info.toneProgress);
    }
}
