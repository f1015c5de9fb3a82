/*
 * Plain mutable holder for grid dimensions, a strength value and float samples.
 */
package com.calvinia.muscle.editor.bezier;

public class BezierParams {
    public int gridWidth;
    public int gridHeight;
    public float strength;
    public float[] samples;
}
