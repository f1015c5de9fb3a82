/*
 * Room DAO for the faceentity table, mirroring the body DAO: rows are looked up by time, inserted
 * in batches, updated, cleared, or upserted through insertOrUpdate.
 */
package com.calvinia.muscle.editor.detect.room.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.calvinia.muscle.editor.detect.room.entities.FaceEntity;

import java.util.List;

@Dao
public interface FaceDao {

    @Query("SELECT * FROM faceentity WHERE time = :id")
    FaceEntity find(long id);


    @Query("SELECT * FROM faceentity")
    List<FaceEntity> findAll();

    /**
     * ABORT makes a duplicate key throw rather than overwrite the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insertAll(FaceEntity... faceEntities);

    @Update(onConflict = OnConflictStrategy.ABORT)
    void update(FaceEntity faceEntity);

    /**
     * Upsert by time: an existing row is updated, otherwise the entity is inserted. The lookup and
     * the write run as separate calls.
     */
    default void insertOrUpdate(FaceEntity faceEntity) {
        if (find(faceEntity.time) != null) {
            update(faceEntity);
        } else {
            insertAll(faceEntity);
        }
    }

    @Query("DELETE FROM faceentity")
    void deleteAll();

}
