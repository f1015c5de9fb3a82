/*
 * Holds one detection: a label, four box coordinates and a probability.
 */
package com.weltetec.moledetect;

public class DetectedObj {
    public String label;
    public float x, y, w, h;
    public float prob;
}
