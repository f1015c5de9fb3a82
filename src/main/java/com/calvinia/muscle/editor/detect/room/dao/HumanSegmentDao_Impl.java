/*
 * Stores human-segment rows in Room through the `HumanSegmentDao` interface. Each row is keyed by
 * `time` and holds an optional image path, a width and height, and two optional blobs named rect
 * and contours. The constructor builds an insert adapter, an update adapter and a shared delete
 * statement once, and each write runs them inside its own transaction. Reads map cursor columns by
 * name into new entities, and always close the cursor and release the query. `insertOrUpdate`
 * hands off to `HumanSegmentDaoDefaults`, which calls back into `find` and then `insertAll` or
 * `update` on this object.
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

import com.calvinia.muscle.editor.detect.room.entities.HumanSegmentEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HumanSegmentDao_Impl implements HumanSegmentDao {
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR ABORT, so inserting a `time` that already exists fails on the primary key
   * instead of replacing the row.
   */
  private final EntityInsertionAdapter<HumanSegmentEntity> __insertionAdapterOfHumanSegmentEntity;

  private final EntityDeletionOrUpdateAdapter<HumanSegmentEntity> __updateAdapterOfHumanSegmentEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public HumanSegmentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHumanSegmentEntity = new EntityInsertionAdapter<HumanSegmentEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `HumanSegmentEntity` (`time`,`imagePath`,`width`,`height`,`rect`,`contours`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HumanSegmentEntity value) {
        // Placeholders are 1-based and follow the column order in the query text. Nullable object
        // fields bind SQL NULL, while the primitive fields bind directly.
        stmt.bindLong(1, value.time);
        if (value.imagePath == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.imagePath);
        }
        stmt.bindLong(3, value.width);
        stmt.bindLong(4, value.height);
        if (value.rect == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.rect);
        }
        if (value.contours == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.contours);
        }
      }
    };
    this.__updateAdapterOfHumanSegmentEntity = new EntityDeletionOrUpdateAdapter<HumanSegmentEntity>(__db) {
      @Override
      public String createQuery() {
        // The row is matched by its old `time` and `time` is rewritten to the same value, so the
        // key never changes here. When no row has that `time`, zero rows change and no error is
        // raised.
        return "UPDATE OR ABORT `HumanSegmentEntity` SET `time` = ?,`imagePath` = ?,`width` = ?,`height` = ?,`rect` = ?,`contours` = ? WHERE `time` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HumanSegmentEntity value) {
        stmt.bindLong(1, value.time);
        if (value.imagePath == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.imagePath);
        }
        stmt.bindLong(3, value.width);
        stmt.bindLong(4, value.height);
        if (value.rect == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.rect);
        }
        if (value.contours == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.contours);
        }
        // The seventh placeholder is the WHERE key, bound to the same `time` as the first.
        stmt.bindLong(7, value.time);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite matches table names case-insensitively, so this lowercase name refers to the
        // `HumanSegmentEntity` table.
        final String _query = "DELETE FROM humansegmententity";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final HumanSegmentEntity... me) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If any entity hits a duplicate `time`, the exception skips `setTransactionSuccessful`.
      // `endTransaction` then rolls back every row of this call, including rows inserted earlier
      // in the same batch.
      __insertionAdapterOfHumanSegmentEntity.insert(me);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final HumanSegmentEntity me) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // `handle` binds and runs the UPDATE for this one entity inside the surrounding transaction.
      __updateAdapterOfHumanSegmentEntity.handle(me);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertOrUpdate(HumanSegmentEntity entity) {
    HumanSegmentDaoDefaults.insertOrUpdate(this, entity);
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared compiled statement is acquired before the transaction and released in `finally`
    // after it ends, so it goes back for reuse even when the delete throws.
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
  public List<HumanSegmentEntity> findAll() {
    final String _sql = "SELECT * FROM humansegmententity";
    // The query has no placeholders, so it is acquired with zero bind arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved by name once, before the loop. A missing column throws here,
      // for example when the table shape differs from what the entity expects.
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "imagePath");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfRect = CursorUtil.getColumnIndexOrThrow(_cursor, "rect");
      final int _cursorIndexOfContours = CursorUtil.getColumnIndexOrThrow(_cursor, "contours");
      // The list is presized to the row count. An empty table yields an empty list, never null.
      final List<HumanSegmentEntity> _result = new ArrayList<HumanSegmentEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final HumanSegmentEntity _item;
        _item = new HumanSegmentEntity();
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        // SQL NULL in the nullable columns becomes Java null. `width` and `height` are NOT NULL,
        // so they are read without a check.
        if (_cursor.isNull(_cursorIndexOfImagePath)) {
          _item.imagePath = null;
        } else {
          _item.imagePath = _cursor.getString(_cursorIndexOfImagePath);
        }
        _item.width = _cursor.getInt(_cursorIndexOfWidth);
        _item.height = _cursor.getInt(_cursorIndexOfHeight);
        if (_cursor.isNull(_cursorIndexOfRect)) {
          _item.rect = null;
        } else {
          _item.rect = _cursor.getBlob(_cursorIndexOfRect);
        }
        if (_cursor.isNull(_cursorIndexOfContours)) {
          _item.contours = null;
        } else {
          _item.contours = _cursor.getBlob(_cursorIndexOfContours);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public HumanSegmentEntity find(final long id) {
    final String _sql = "SELECT * FROM humansegmententity WHERE time = ?";
    // The query has one placeholder, bound at index 1 to the requested `time`.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfImagePath = CursorUtil.getColumnIndexOrThrow(_cursor, "imagePath");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfRect = CursorUtil.getColumnIndexOrThrow(_cursor, "rect");
      final int _cursorIndexOfContours = CursorUtil.getColumnIndexOrThrow(_cursor, "contours");
      final HumanSegmentEntity _result;
      // Only the first row is read. Because `time` is the primary key, at most one row matches,
      // and no match returns null, which is the case `HumanSegmentDaoDefaults` tests for.
      if (_cursor.moveToFirst()) {
        _result = new HumanSegmentEntity();
        _result.time = _cursor.getLong(_cursorIndexOfTime);
        if (_cursor.isNull(_cursorIndexOfImagePath)) {
          _result.imagePath = null;
        } else {
          _result.imagePath = _cursor.getString(_cursorIndexOfImagePath);
        }
        _result.width = _cursor.getInt(_cursorIndexOfWidth);
        _result.height = _cursor.getInt(_cursorIndexOfHeight);
        if (_cursor.isNull(_cursorIndexOfRect)) {
          _result.rect = null;
        } else {
          _result.rect = _cursor.getBlob(_cursorIndexOfRect);
        }
        if (_cursor.isNull(_cursorIndexOfContours)) {
          _result.contours = null;
        } else {
          _result.contours = _cursor.getBlob(_cursorIndexOfContours);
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

  public static List<Class<?>> getRequiredConverters() {
    // Every field maps straight to an SQLite type, so no type converters are needed.
    // `PTDatabase_Impl` registers this empty list for `HumanSegmentDao`.
    return Collections.emptyList();
  }
}
