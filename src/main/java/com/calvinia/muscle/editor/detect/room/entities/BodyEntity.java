/*
 * Storage row holding one frame's body landmarks by time. The points are packed into bytes through
 * FloatBytes and unpacked back into BodyLandmarks.
 */
package com.calvinia.muscle.editor.detect.room.entities;

import com.calvinia.muscle.editor.landmark.model.BodyLandmarks;
import com.calvinia.muscle.editor.util.FloatBytes;

public class BodyEntity {

    public long time;
    /**
     * Mirrors the landmarks' isKeyFrame flag.
     */
    public boolean isDetect;
    public boolean isTemp;
    public byte[] data;

    public static BodyEntity by(long time, BodyLandmarks bodyWrapper) {
        BodyEntity bodyEntity = new BodyEntity();
        bodyEntity.time = time;
        bodyEntity.isDetect = bodyWrapper.isKeyFrame;
        bodyEntity.isTemp = bodyWrapper.isTemp;
        bodyEntity.data = bodyWrapper.toBytes();
        return bodyEntity;
    }

    /**
     * Rebuilds the landmarks from the stored floats and restores both flags.
     */
    public BodyLandmarks toPTBody() {
        BodyLandmarks body = new BodyLandmarks(FloatBytes.toFloats(data));
        body.isKeyFrame = isDetect;
        body.isTemp = isTemp;
        return body;
    }

}
