/*
 * Storage row for one frame's face landmarks keyed by time. The points are packed as bytes through
 * FloatBytes, with the temp flag kept alongside.
 */
package com.calvinia.muscle.editor.detect.room.entities;

import com.calvinia.muscle.editor.landmark.model.FaceLandmarks;
import com.calvinia.muscle.editor.util.FloatBytes;

public class FaceEntity {
    public long time;
    public boolean isTemp;
    public byte[] data;

    public static FaceEntity by(long time, FaceLandmarks faceWrapper) {
        FaceEntity faceEntity = new FaceEntity();
        faceEntity.time = time;
        faceEntity.isTemp = faceWrapper.isTemp;
        faceEntity.data = faceWrapper.toBytes();
        return faceEntity;
    }

    /**
     * Reverses by, restoring the temp flag on the rebuilt landmarks.
     */
    public FaceLandmarks toPTFace() {
        FaceLandmarks face = new FaceLandmarks(FloatBytes.toFloats(data));
        face.isTemp = isTemp;
        return face;
    }
}
