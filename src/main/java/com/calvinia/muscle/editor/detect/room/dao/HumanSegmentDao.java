/*
 * Room DAO for the humansegmententity table, following the same pattern as the face and body DAOs:
 * find by time, read all, batch insert, update, clear, and an upsert that chooses update or insert
 * depending on whether find returns a row.
 */
package com.calvinia.muscle.editor.detect.room.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.calvinia.muscle.editor.detect.room.entities.HumanSegmentEntity;

import java.util.List;

@Dao
public interface HumanSegmentDao {

    /**
     * Returns null when no row has this time.
     */
    @Query("SELECT * FROM humansegmententity WHERE time = :id")
    HumanSegmentEntity find(long id);


    @Query("SELECT * FROM humansegmententity")
    List<HumanSegmentEntity> findAll();

    /**
     * ABORT turns an insert with an existing key into an exception instead of a replacement.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insertAll(HumanSegmentEntity... humanSegmentEntities);

    @Update(onConflict = OnConflictStrategy.ABORT)
    void update(HumanSegmentEntity humanSegmentEntity);

    /**
     * Upsert by time: find decides between update and insert, and the two steps are separate calls
     * rather than one transaction.
     */
    default void insertOrUpdate(HumanSegmentEntity faceEntity) {
        if (find(faceEntity.time) != null) {
            update(faceEntity);
        } else {
            insertAll(faceEntity);
        }
    }

    /**
     * Removes every row in the table, regardless of time.
     */
    @Query("DELETE FROM humansegmententity;")
    void deleteAll();

}
