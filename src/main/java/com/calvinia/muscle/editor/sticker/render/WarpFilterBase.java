/*
 * Shared base for the warp filters, holding a strength value for subclasses and a helper that
 * slices one face's record out of a packed landmark array.
 */
package com.calvinia.muscle.editor.sticker.render;

import com.calvinia.muscle.editor.q.render.FboAdapter;
import com.calvinia.muscle.editor.q.render.PipelineContext;

public abstract class WarpFilterBase extends FboAdapter {
    /**
     * Default 3; LegsWarpFilter passes it to its renderer when it first creates it.
     */
    protected int strength = 3;

    public WarpFilterBase(PipelineContext pipelineContext) {
        super(pipelineContext);
    }

    protected boolean extractFaceData(float[] allFaceInfos, int targetIndex, float[] faceInfo, float[] faceSizes) {
        // 第一个元素之后，每个人脸占216个float
        int startIndex = 216 * targetIndex + 1;
        // 越界
        if (targetIndex < 0 || startIndex + 216 > allFaceInfos.length) {
            // Negative indexes and records running past the end return false and leave both output
            // arrays untouched.
            return false;
        }

        // 获取人脸尺寸
        if (faceSizes != null) {
            // faceSizes may be null when only the landmarks are wanted.
            System.arraycopy(allFaceInfos, startIndex, faceSizes, 0, 4);
        }
        // 获取人脸信息
        System.arraycopy(allFaceInfos, startIndex + 4, faceInfo, 0, 212);
        return true;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }
}
