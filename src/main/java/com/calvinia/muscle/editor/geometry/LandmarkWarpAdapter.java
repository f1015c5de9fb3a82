/*
 * Binds one PointSource and one PointSink, so the warp calls in expandLandmarks need only index
 * ranges and chain arrays. warpRange forwards to LandmarkWarper.warpRange. warpSegment goes
 * through WarpListenerDefaults, which calls this warpRange with the offset starting at 0.
 */
package com.calvinia.muscle.editor.geometry;

public final class LandmarkWarpAdapter implements LandmarkWarper.WarpListener {
    public final LandmarkWarper.PointSource pointSource;
    public final LandmarkWarper.PointSink pointSink;

    public LandmarkWarpAdapter(LandmarkWarper.PointSource pointSource, LandmarkWarper.PointSink pointSink) {
        this.pointSource = pointSource;
        this.pointSink = pointSink;
    }

    @Override
    public final void warpRange(int start, int end, int[] array1, int[] array2, int[] array3, int step, int sum, int pos) {
        LandmarkWarper.warpRange(pointSource, pointSink, start, end, array1, array2, array3, step, sum, pos);
    }

    @Override
    public void warpSegment(int start, int end, int[] array1, int[] array2, int[] array3, int step, int sum) {
        WarpListenerDefaults.warpRangeDefault(this, start, end, array1, array2, array3, step, sum);
    }
}
