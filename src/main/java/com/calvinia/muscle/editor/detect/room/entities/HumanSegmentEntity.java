/*
 * Storage row for one frame's segmentation data by time. It holds the ModelData name and size,
 * plus two float arrays converted to bytes through FloatBytes and back.
 */
package com.calvinia.muscle.editor.detect.room.entities;

import com.calvinia.muscle.editor.landmark.model.ModelData;
import com.calvinia.muscle.editor.util.FloatBytes;

public class HumanSegmentEntity {
    public long time;
    /**
     * Holds ModelData.name.
     */
    public String imagePath;
    public int width;
    public int height;
    /**
     * Packed from ModelData.points. The contours field below holds extraPoints.
     */
    public byte[] rect;
    public byte[] contours;

    public static HumanSegmentEntity by(long time, ModelData modelData) {
        HumanSegmentEntity humanSegmentEntity = new HumanSegmentEntity();
        humanSegmentEntity.time = time;
        humanSegmentEntity.imagePath = modelData.name;
        humanSegmentEntity.width = modelData.width;
        humanSegmentEntity.height = modelData.height;
        humanSegmentEntity.rect = FloatBytes.toBytes(modelData.points);
        humanSegmentEntity.contours = FloatBytes.toBytes(modelData.extraPoints);
        return humanSegmentEntity;
    }

    /**
     * Field-for-field inverse of by, turning both byte arrays back into float arrays.
     */
    public ModelData toPTHumanSegment() {
        ModelData humanSegment = new ModelData();
        humanSegment.name = imagePath;
        humanSegment.width = width;
        humanSegment.height = height;
        humanSegment.points = FloatBytes.toFloats(rect);
        humanSegment.extraPoints = FloatBytes.toFloats(contours);
        return humanSegment;
    }

}
