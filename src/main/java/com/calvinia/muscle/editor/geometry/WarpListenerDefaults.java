/*
 * Supplies the zero-offset form of warpRange, which LandmarkWarpAdapter.warpSegment uses to start
 * each run at offset 0.
 */
package com.calvinia.muscle.editor.geometry;

public final class WarpListenerDefaults {
    public static void warpRangeDefault(LandmarkWarper.WarpListener warpListener, int start, int end, int[] arrayA, int[] arrayB, int[] arrayC, int step, int sum) {
        warpListener.warpRange(start, end, arrayA, arrayB, arrayC, step, sum, 0);
    }
}
