/*
 * Base for one round's function data, tagged with roundId. EditMatrix holds one sticker's
 * transform for a given round.
 */
package com.calvinia.muscle.editor.model.image;

import android.graphics.Matrix;

/**
 * 每轮编辑数据的基类
 */
public abstract class RoundBaseInfo {
    public int roundId; // 指明该功能数据属于哪一轮

    @Deprecated
    public RoundBaseInfo() {

    }

    public RoundBaseInfo(int roundId) {
        this.roundId = roundId;
    }

    public abstract <T> T instanceCopy();

    /**
     * 表示一轮编辑中的贴图的编辑
     */
    public static class EditMatrix {
        public final int id; // 贴图的序号
        public final int roundId; // 一轮编辑的序号
        public final Matrix matrix = new Matrix(); // 记录该贴图的坐标和缩放

        @Deprecated
        public EditMatrix() {
            // Leaves both ids at -1.
            id = -1;
            roundId = -1;
        }

        public EditMatrix(int id, int roundId) {
            this.id = id;
            this.roundId = roundId;
        }

        public EditMatrix(EditMatrix editMatrix) {
            id = editMatrix.id;
            roundId = editMatrix.roundId;
            // Copies the matrix values into this object's own Matrix, so the two can change
            // independently.
            matrix.set(editMatrix.matrix);
        }

        public float[] getMatrixScale() {
            float[] values = new float[9];
            matrix.getValues(values);
            // Indices 0 and 4 of the row-major 3x3 values are the x and y scale entries. With
            // rotation or skew they are not the pure scale.
            return new float[]{values[0], values[4]};
        }

        public float getMatrixScaleY() {
            float[] values = new float[9];
            matrix.getValues(values);
            return values[4];
        }
    }
}
