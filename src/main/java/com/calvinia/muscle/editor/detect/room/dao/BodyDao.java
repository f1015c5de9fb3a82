/*
 * Room DAO for the bodyentity table, with rows addressed by their time value: single and full
 * reads, batch insert, update, clear, and an upsert built from find followed by update or insert.
 */
package com.calvinia.muscle.editor.detect.room.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.calvinia.muscle.editor.detect.room.entities.BodyEntity;

import java.util.List;

@Dao
public interface BodyDao {

    @Query("SELECT * FROM bodyentity WHERE time = :id")
    BodyEntity find(long id);


    @Query("SELECT * FROM bodyentity")
    List<BodyEntity> findAll();

    /**
     * With ABORT, inserting a row whose key already exists throws instead of replacing the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insertAll(BodyEntity... bodyEntities);

    @Update(onConflict = OnConflictStrategy.ABORT)
    void update(BodyEntity bodyEntity);

    /**
     * Upsert by time: a non-null find means update, otherwise insert. The lookup and the write are
     * separate calls, not one transaction.
     */
    default void insertOrUpdate(BodyEntity entity) {
        if (find(entity.time) != null) {
            update(entity);
        } else {
            insertAll(entity);
        }
    }

    @Query("DELETE FROM bodyentity")
    void deleteAll();

}
