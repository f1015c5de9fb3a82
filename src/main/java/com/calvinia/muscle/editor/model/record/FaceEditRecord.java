/*
 * Records a face reshape step as a mode and two parallel arrays of per-type intensities, one for
 * each side. makeCompatible pads arrays loaded from older data to the current number of
 * FaceReshapeType values, and same compares records exactly.
 */
package com.calvinia.muscle.editor.model.record;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvinia.muscle.editor.geometry.FaceReshapeType;

import java.util.Arrays;

public class FaceEditRecord extends BaseEditRecord {
    public int shapeMode;
    public float[] leftIntensities;
    public float[] rightIntensities;

    public FaceEditRecord() {
    }

    public FaceEditRecord(String cover, long createTime) {
        super(1, cover, createTime);
    }

    @JsonIgnore
    public void makeCompatible() {
        int count = FaceReshapeType.values().length;
        // Records with either array missing are left untouched.
        if (leftIntensities != null && rightIntensities != null) {
            // Only the left array's length is checked. When it differs, both arrays are copied
            // into new arrays sized to the current type count, and the added slots get 0.5.
            // Example: stored length 10 with 12 types leaves slots 10 and 11 at 0.5.
            if (leftIntensities.length != count) {
                float[] left = new float[count];
                float[] right = new float[count];
                Arrays.fill(left, 0.5F);
                Arrays.fill(right, 0.5F);
                System.arraycopy(leftIntensities, 0, left, 0, leftIntensities.length);
                System.arraycopy(rightIntensities, 0, right, 0, rightIntensities.length);
                leftIntensities = left;
                rightIntensities = right;
            }
        }
    }

    @JsonIgnore
    @Override
    public boolean same(BaseEditRecord record) {
        if (!(record instanceof FaceEditRecord)) return false;
        FaceEditRecord other = (FaceEditRecord) record;
        if (shapeMode != other.shapeMode) return false;
        // Unlike the other records, intensities are compared exactly with Arrays.equals; two null
        // arrays count as equal.
        if (!Arrays.equals(leftIntensities, other.leftIntensities)) return false;
        return Arrays.equals(rightIntensities, other.rightIntensities);
    }
}
