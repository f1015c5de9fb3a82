/*
 * Implements FaceDao on a RoomDatabase with the same structure as the body DAO, but with three
 * columns: time, isTemp and data. Prebuilt insert and update adapters and a shared delete
 * statement run inside transactions. The read methods fill FaceEntity objects from a cursor,
 * mapping booleans to 0 or 1 and null data to SQL NULL in both directions.
 */
package com.calvinia.muscle.editor.detect.room.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.calvinia.muscle.editor.detect.room.entities.FaceEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class FaceDao_Impl implements FaceDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<FaceEntity> __insertionAdapterOfFaceEntity;

    private final EntityDeletionOrUpdateAdapter<FaceEntity> __updateAdapterOfFaceEntity;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public FaceDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfFaceEntity = new EntityInsertionAdapter<FaceEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `FaceEntity` (`time`,`isTemp`,`data`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, FaceEntity value) {
                // Placeholders 1 to 3 match the INSERT column order: time, isTemp, data.
                stmt.bindLong(1, value.time);
                final int _tmp;
                // Stored as 1 for true and 0 for false.
                _tmp = value.isTemp ? 1 : 0;
                stmt.bindLong(2, _tmp);
                // A null data array is bound as SQL NULL instead of being passed to bindBlob.
                if (value.data == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindBlob(3, value.data);
                }
            }
        };
        this.__updateAdapterOfFaceEntity = new EntityDeletionOrUpdateAdapter<FaceEntity>(__db) {
            @Override
            public String createQuery() {
                // time is both set and used in WHERE from the same field, so the matched row keeps
                // its time; an entity with no stored time updates nothing.
                return "UPDATE OR ABORT `FaceEntity` SET `time` = ?,`isTemp` = ?,`data` = ? WHERE `time` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, FaceEntity value) {
                stmt.bindLong(1, value.time);
                final int _tmp;
                _tmp = value.isTemp ? 1 : 0;
                stmt.bindLong(2, _tmp);
                if (value.data == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindBlob(3, value.data);
                }
                // Placeholder 4 is the WHERE time, taken from the same field as placeholder 1.
                stmt.bindLong(4, value.time);
            }
        };
        // A single compiled DELETE is shared by every deleteAll call.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM faceentity";
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void insertAll(FaceEntity... faceEntities) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // If any entity in the batch fails, setTransactionSuccessful is skipped and
            // endTransaction discards the whole batch.
            __insertionAdapterOfFaceEntity.insert(faceEntities);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(FaceEntity faceEntity) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfFaceEntity.handle(faceEntity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired outside the transaction and released in finally after
        // endTransaction, so it returns to the shared slot even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public FaceEntity find(long id) {
        final String _sql = "SELECT * FROM faceentity WHERE time = ?";
        // One pooled query slot is used, and id binds at index 1.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // A missing column makes these lookups throw before any row is read.
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfIsTemp = CursorUtil.getColumnIndexOrThrow(_cursor, "isTemp");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final FaceEntity _result;
            // Reads only the first matching row and returns null when there is none.
            if (_cursor.moveToFirst()) {
                _result = new FaceEntity();
                _result.time = _cursor.getLong(_cursorIndexOfTime);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsTemp);
                // Any nonzero value reads as true.
                _result.isTemp = _tmp != 0;
                if (_cursor.isNull(_cursorIndexOfData)) {
                    _result.data = null;
                } else {
                    _result.data = _cursor.getBlob(_cursorIndexOfData);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<FaceEntity> findAll() {
        final String _sql = "SELECT * FROM faceentity";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfIsTemp = CursorUtil.getColumnIndexOrThrow(_cursor, "isTemp");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            // Sized to the row count; with no rows, the result is an empty list.
            final List<FaceEntity> _result = new ArrayList<FaceEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final FaceEntity _item;
                _item = new FaceEntity();
                _item.time = _cursor.getLong(_cursorIndexOfTime);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsTemp);
                _item.isTemp = _tmp != 0;
                if (_cursor.isNull(_cursorIndexOfData)) {
                    _item.data = null;
                } else {
                    _item.data = _cursor.getBlob(_cursorIndexOfData);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // Releasing after close returns the pooled query whether the method returns or throws.
            _statement.release();
        }
    }
}
