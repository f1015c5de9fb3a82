/*
 * Keeps per-index face analysis results in concurrent maps on one process-wide instance reached
 * through getInstance: landmark, contour and face-rect float arrays, Portrait objects, acne
 * entries and bitmaps. Callers put results under an integer index and read them back by that same
 * index. They can remove one kind of result at a time, or clear all of them with clearCache. Acne
 * entries are nested one level deeper, keyed first by index and then by faceIndex. staticFloats is
 * a static map outside the instance maps, so clearCache leaves it alone and only
 * removeStaticFloats changes it.
 */
package com.calvinia.muscle.editor.detect2;

import android.graphics.Bitmap;

import com.calvinia.muscle.editor.bean.AcneInfo;
import com.calvinia.muscle.editor.bean.Portrait;

import java.util.concurrent.ConcurrentHashMap;

public class FaceInfoCache {
    private static ConcurrentHashMap<Integer, float[]> staticFloats = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, float[]> landmarks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, float[]> contours = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Portrait> portraits = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, AcneInfo>> acneInfos = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, float[]> faceRects = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Bitmap> bitmaps = new ConcurrentHashMap<>();

    public static FaceInfoCache getInstance() {
        return Holder.instance;
    }

    /**
     * The instance is built when Holder is first loaded, which happens on the first getInstance
     * call; JVM class initialization runs that once.
     */
    private static class Holder {
        public static FaceInfoCache instance = new FaceInfoCache();
    }

    private FaceInfoCache() {
    }

    /**
     * Empties the six instance maps, bitmaps included, while staticFloats keeps its entries.
     */
    public void clearCache() {
        landmarks.clear();
        contours.clear();
        portraits.clear();
        acneInfos.clear();
        faceRects.clear();
        bitmaps.clear();
    }


    /**
     * Returns null both when no acne map exists for index and when that map has no entry for
     * faceIndex.
     */
    public AcneInfo getAcneInfo(int index, int faceIndex) {
        ConcurrentHashMap<Integer, AcneInfo> concurrentHashMap = acneInfos.get(index);
        if (null != concurrentHashMap)
            return concurrentHashMap.get(faceIndex);
        return null;
    }

    public float[] getContours(int index) {
        return contours.get(index);
    }

    public float[] getLandmarks(int index) {
        return landmarks.get(index);
    }

    public Portrait getPortrait(int index) {
        return portraits.get(index);
    }

    public float[] getFaceRects(int index) {
        return faceRects.get(index);
    }

    /**
     * Creates the inner map for index on first use, then stores or replaces the entry for
     * faceIndex; later calls for the same index add to that same inner map.
     */
    public void putAcneInfo(int index, int faceIndex, AcneInfo acneInfo) {
        ConcurrentHashMap<Integer, AcneInfo> concurrentHashMap = acneInfos.get(index);
        if (null == concurrentHashMap) {
            concurrentHashMap = new ConcurrentHashMap<>();
            acneInfos.put(index, concurrentHashMap);
        }
        concurrentHashMap.put(faceIndex, acneInfo);
    }

    public void putContours(int index, float[] fArr) {
        contours.put(index, fArr);
    }

    public void putLandmarks(int index, float[] fArr) {
        landmarks.put(index, fArr);
    }

    public void putPortrait(int index, Portrait portrait) {
        portraits.put(index, portrait);
    }

    public void putFaceRects(int index, float[] fArr) {
        faceRects.put(index, fArr);
    }

    /**
     * Drops every faceIndex entry under index in one step.
     */
    public void removeAcneInfos(int index) {
        acneInfos.remove(index);
    }

    public void removeContours(int index) {
        contours.remove(index);
    }

    public void removeLandmarks(int index) {
        landmarks.remove(index);
    }

    public void removePortrait(int index) {
        portraits.remove(index);
    }

    public void removeFaceRects(int index) {
        faceRects.remove(index);
    }

    public void removeStaticFloats(int index) {
        staticFloats.remove(index);
    }
}
