/*
 * Mutable data read by the warp classes: per-handle centers and contours, handle count, axis flag
 * and band edges.
 */
package com.calvinia.muscle.editor.freestretch;

import android.graphics.PointF;

import java.util.List;

public class MeshShape {
    public List<PointF> centers;
    public List<List<PointF>> contours;
    public int handleCount;
    public boolean vertical;
    public float left, top, right, bottom;
}
