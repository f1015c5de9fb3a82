/*
 * Holds file paths of a person's segmentation and skin images, plus the segment rectangle and
 * contour points, as public fields with no logic.
 */
package com.calvinia.muscle.editor.bean;

public class Portrait {

    public String segmentPath; // 人像分割图路径
    public String skinPath; // 人像身体皮肤图路径
    public String mixedSegmentPath; // skinPath画幅上加segmentPath的结果图路径
    public String antiAliasSegmentPath; // 抗锯齿后的mixedSegmentPath图

    public int[] segmentRect; // 人像在原图分割图中的位置（左上右下）
    public float[] contours; // 人像轮廓

}
