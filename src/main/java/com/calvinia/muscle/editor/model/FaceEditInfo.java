/*
 * Stores per-face shape edits: paired left and right intensity arrays whose default is 0.5, a
 * shape mode, a nested map of half-face values and a FaceEditRecord. getHalfFace and putHalfFace
 * create inner maps on demand, and getHalfFace also writes the default 1 when an index is read
 * first. instanceCopy and changeHalfFaceMap rebuild the nested map entry by entry, while record is
 * shared by reference.
 */
package com.calvinia.muscle.editor.model;

import com.calvinia.muscle.editor.model.record.FaceEditRecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FaceEditInfo extends BaseEditInfo {
    public int shapeMode;

    public float[] leftIntensities;
    public float[] rightIntensities;
    /**
     * The outer key is faceIdx and the inner map goes from index to the half-face value; the copy
     * routines skip null inner maps and the accessors replace them.
     */
    private Map<Integer, Map<Integer, Integer>> halfFaceMap = new HashMap<>();

    public FaceEditRecord record;


    /**
     * Null input is ignored; otherwise the current entries are discarded and replaced by copies of
     * the inner maps, dropping faces whose inner map is null.
     */
    public void changeHalfFaceMap(Map<Integer, Map<Integer, Integer>> halfFaceMap) {
        if (halfFaceMap == null) {
            return;
        }
        this.halfFaceMap.clear();
        for (Map.Entry<Integer, Map<Integer, Integer>> numToLeftRightMap : halfFaceMap.entrySet()) {
            if (numToLeftRightMap.getValue() != null) {
                Map<Integer, Integer> leftRightMap = new HashMap<>();
                for (Map.Entry<Integer, Integer> integerIntegerEntry : numToLeftRightMap.getValue().entrySet()) {
                    leftRightMap.put(integerIntegerEntry.getKey(), integerIntegerEntry.getValue());
                }
                this.halfFaceMap.put(numToLeftRightMap.getKey(), leftRightMap);
            }
        }
    }

    /**
     * Does nothing unless all four arrays are non-null; it copies as many elements as the source
     * has, so a longer source throws ArrayIndexOutOfBoundsException and a shorter one leaves the
     * tail unchanged.
     */
    public void changeIntensity(float[] leftIntensities, float[] rightIntensities) {
        if (leftIntensities != null && this.leftIntensities != null &&
                rightIntensities != null && this.rightIntensities != null) {
            System.arraycopy(leftIntensities, 0, this.leftIntensities, 0, leftIntensities.length);
            System.arraycopy(rightIntensities, 0, this.rightIntensities, 0, rightIntensities.length);
        }
    }

    /**
     * Reading has side effects: after getHalfFace(2, 5) on an empty map, face 2 holds {5=1}.
     */
    public int getHalfFace(int faceIdx, int index) {
        Map<Integer, Integer> leftRightMap = null;
        if (halfFaceMap.containsKey(faceIdx)) {
            leftRightMap = halfFaceMap.get(faceIdx);
        }
        if (leftRightMap == null) {
            leftRightMap = new HashMap<>();
            halfFaceMap.put(faceIdx, leftRightMap);
        }
        if (!leftRightMap.containsKey(index)) {
            // 默认1
            leftRightMap.put(index, 1);
            return 1;
        }
        return leftRightMap.get(index).intValue();
    }

    /**
     * Returns the live map, so changes by the caller modify this object.
     */
    public Map<Integer, Map<Integer, Integer>> getHalfFaceMap() {
        return halfFaceMap;
    }

    public void intensities2Default() {
        if(leftIntensities == null || rightIntensities == null){
            return;
        }
        Arrays.fill(leftIntensities, 0.5f);
        Arrays.fill(rightIntensities, 0.5f);
    }

    /**
     * Null arrays count as default; the 1e-5 tolerance is looser than the 1e-6 of
     * isDefaultLeftValue, so 0.500005 passes here but fails there.
     */
    public boolean intensitiesIsDefault() {
        if(leftIntensities == null || rightIntensities == null){
            return true;
        }
        // 根据差值判断
        for (float leftIntensity : leftIntensities) {
            if (Math.abs(leftIntensity - 0.5f) > 1e-5) {
                return false;
            }
        }
        for (float rightIntensity : rightIntensities) {
            if (Math.abs(rightIntensity - 0.5f) > 1e-5) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires a non-null array and an index in range, otherwise it throws.
     */
    public boolean isDefaultLeftValue(int index) {
        // 根据差值判断
        return Math.abs(leftIntensities[index] - 0.5f) < 1e-6;

    }

    public boolean isDefaultRightValue(int index) {
        // 根据差值判断
        return Math.abs(rightIntensities[index] - 0.5f) < 1e-6;

    }

    public boolean isDefaultValue(int index) {
        // 根据差值判断
        return isDefaultLeftValue(index) && isDefaultRightValue(index);
    }

    /**
     * Writes into the existing inner map when there is one, otherwise stores a new map holding
     * only this entry.
     */
    public void putHalfFace(int faceIdx, int index, int halfFace) {
        if (halfFaceMap.containsKey(faceIdx)) {
            Map<Integer, Integer> leftRightMap = halfFaceMap.get(faceIdx);
            if (leftRightMap != null) {
                leftRightMap.put(index, halfFace);
                return;
            }
        }
        Map<Integer, Integer> leftRightMap = new HashMap<>();
        leftRightMap.put(index, halfFace);
        halfFaceMap.put(faceIdx, leftRightMap);
    }

    @Override
    public FaceEditInfo instanceCopy() {
        FaceEditInfo faceEditInfo = new FaceEditInfo();
        faceEditInfo.targetIndex = this.targetIndex;
        faceEditInfo.shapeMode = this.shapeMode;
        if (this.leftIntensities != null) {
            faceEditInfo.leftIntensities = new float[this.leftIntensities.length];
            System.arraycopy(this.leftIntensities, 0, faceEditInfo.leftIntensities, 0, this.leftIntensities.length);
        }
        if (this.rightIntensities != null) {
            faceEditInfo.rightIntensities = new float[this.rightIntensities.length];
            System.arraycopy(this.rightIntensities, 0, faceEditInfo.rightIntensities, 0, this.rightIntensities.length);
        }

        faceEditInfo.halfFaceMap = new HashMap<>();
        for (Map.Entry<Integer, Map<Integer, Integer>> numToLeftRightMap : this.halfFaceMap.entrySet()) {
            if (numToLeftRightMap.getValue() != null) {
                Map<Integer, Integer> leftRightMap = new HashMap<>();
                for (Map.Entry<Integer, Integer> integerIntegerEntry : numToLeftRightMap.getValue().entrySet()) {
                    leftRightMap.put(integerIntegerEntry.getKey(), integerIntegerEntry.getValue());
                }
                faceEditInfo.halfFaceMap.put(numToLeftRightMap.getKey(), leftRightMap);
            }
        }

        // Arrays and half-face maps are copied, but record is the same object in both instances.
        faceEditInfo.record = this.record;

        return faceEditInfo;
    }
}
