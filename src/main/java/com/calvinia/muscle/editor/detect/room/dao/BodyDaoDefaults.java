/*
 * Gives body rows an upsert keyed by `time`: it looks the row up first, then inserts when none
 * exists or updates the existing one.
 */
package com.calvinia.muscle.editor.detect.room.dao;

import com.calvinia.muscle.editor.detect.room.entities.BodyEntity;

public final class BodyDaoDefaults {
    public static void insertOrUpdate(BodyDao bodyDao, BodyEntity bodyEntity) {
        final BodyEntity existing = bodyDao.find(bodyEntity.time);
        if (existing == null) {
            bodyDao.insertAll(bodyEntity);
        } else {
            bodyDao.update(bodyEntity);
        }
    }
}
