/*
 * Plain public holder of a name, a width and height, and two float point arrays.
 */
package com.calvinia.muscle.editor.landmark.model;

public class ModelData {

    public String name;

    public int width;
    public int height;

    public float[] points;
    public float[] extraPoints;

}
