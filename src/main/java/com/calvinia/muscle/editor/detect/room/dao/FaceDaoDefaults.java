/*
 * Gives face rows an upsert keyed by `time`: it looks the row up first, then inserts when none
 * exists or updates the existing one.
 */
package com.calvinia.muscle.editor.detect.room.dao;

import com.calvinia.muscle.editor.detect.room.entities.FaceEntity;

public final class FaceDaoDefaults {
    public static void insertOrUpdate(FaceDao faceDao, FaceEntity faceEntity) {
        final FaceEntity existing = faceDao.find(faceEntity.time);
        if (existing == null) {
            faceDao.insertAll(faceEntity);
        } else {
            faceDao.update(faceEntity);
        }
    }
}
