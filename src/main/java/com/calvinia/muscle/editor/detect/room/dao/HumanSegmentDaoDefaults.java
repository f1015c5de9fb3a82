/*
 * Gives human-segment rows an upsert keyed by `time`. It calls `find`, then `insertAll` when no
 * row exists or `update` when one does, as separate DAO calls rather than one enclosing
 * transaction.
 */
package com.calvinia.muscle.editor.detect.room.dao;

import com.calvinia.muscle.editor.detect.room.entities.HumanSegmentEntity;

public final class HumanSegmentDaoDefaults {
    public static void insertOrUpdate(HumanSegmentDao humanSegmentDao, HumanSegmentEntity humanSegmentEntity) {
        final HumanSegmentEntity existing = humanSegmentDao.find(humanSegmentEntity.time);
        if(existing == null) {
            humanSegmentDao.insertAll(humanSegmentEntity);
        }
        else {
            humanSegmentDao.update(humanSegmentEntity);
        }
    }
}
