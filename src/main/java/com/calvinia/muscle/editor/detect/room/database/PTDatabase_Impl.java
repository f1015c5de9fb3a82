/*
 * Implements `PTDatabase` as a Room database at schema version 1 with three tables, each keyed by
 * `time`. `createOpenHelper` supplies the callbacks Room uses to create, drop, open and validate
 * these tables. `createInvalidationTracker` registers the same three table names for change
 * tracking. The three DAO getters lazily create one DAO per database instance and share it across
 * threads. `clearAllTables` empties every table in one transaction and then compacts the file.
 */
package com.calvinia.muscle.editor.detect.room.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.calvinia.muscle.editor.detect.room.dao.BodyDao;
import com.calvinia.muscle.editor.detect.room.dao.BodyDao_Impl;
import com.calvinia.muscle.editor.detect.room.dao.FaceDao;
import com.calvinia.muscle.editor.detect.room.dao.FaceDao_Impl;
import com.calvinia.muscle.editor.detect.room.dao.HumanSegmentDao;
import com.calvinia.muscle.editor.detect.room.dao.HumanSegmentDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PTDatabase_Impl extends PTDatabase {
  /**
   * The DAO fields are volatile so that the unlocked null check in each getter sees a DAO fully
   * built by another thread.
   */
  private volatile FaceDao _faceDao;

  private volatile BodyDao _bodyDao;

  private volatile HumanSegmentDao _humanSegmentDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 is the schema version Room compares with the version stored in the file when
    // deciding whether a migration is needed.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FaceEntity` (`time` INTEGER NOT NULL, `isTemp` INTEGER NOT NULL, `data` BLOB, PRIMARY KEY(`time`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `BodyEntity` (`time` INTEGER NOT NULL, `isTemp` INTEGER NOT NULL, `isDetect` INTEGER NOT NULL, `data` BLOB, PRIMARY KEY(`time`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `HumanSegmentEntity` (`time` INTEGER NOT NULL, `imagePath` TEXT, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `rect` BLOB, `contours` BLOB, PRIMARY KEY(`time`))");
        // The master table records the schema identity hash, which Room checks against the hash
        // passed below on later opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '943daea92967a2e828e76dc20add26d4')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops all three tables, then notifies each registered callback of the destructive
        // migration.
        _db.execSQL("DROP TABLE IF EXISTS `FaceEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `BodyEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `HumanSegmentEntity`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database handle and the invalidation tracker are set up before user callbacks run,
        // so those callbacks see a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Builds the expected `TableInfo` for each table and compares it with the schema read from
      // the file. It checks `FaceEntity`, `BodyEntity` and `HumanSegmentEntity` in that order, and
      // the first mismatch returns failure with the expected and found descriptions.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsFaceEntity = new HashMap<String, TableInfo.Column>(3);
        // `true` marks a NOT NULL column. Primary-key position 1 marks `time` as the only key
        // column, and 0 marks the others as non-key.
        _columnsFaceEntity.put("time", new TableInfo.Column("time", "INTEGER", true, 1, null, 1));
        _columnsFaceEntity.put("isTemp", new TableInfo.Column("isTemp", "INTEGER", true, 0, null, 1));
        _columnsFaceEntity.put("data", new TableInfo.Column("data", "BLOB", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFaceEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFaceEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFaceEntity = new TableInfo("FaceEntity", _columnsFaceEntity, _foreignKeysFaceEntity, _indicesFaceEntity);
        final TableInfo _existingFaceEntity = TableInfo.read(_db, "FaceEntity");
        if (! _infoFaceEntity.equals(_existingFaceEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "FaceEntity(com.calvinia.muscle.editor.detect.room.entities.FaceEntity).\n"
                  + " Expected:\n" + _infoFaceEntity + "\n"
                  + " Found:\n" + _existingFaceEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsBodyEntity = new HashMap<String, TableInfo.Column>(4);
        _columnsBodyEntity.put("time", new TableInfo.Column("time", "INTEGER", true, 1, null, 1));
        _columnsBodyEntity.put("isTemp", new TableInfo.Column("isTemp", "INTEGER", true, 0, null, 1));
        _columnsBodyEntity.put("isDetect", new TableInfo.Column("isDetect", "INTEGER", true, 0, null, 1));
        _columnsBodyEntity.put("data", new TableInfo.Column("data", "BLOB", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBodyEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBodyEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBodyEntity = new TableInfo("BodyEntity", _columnsBodyEntity, _foreignKeysBodyEntity, _indicesBodyEntity);
        final TableInfo _existingBodyEntity = TableInfo.read(_db, "BodyEntity");
        if (! _infoBodyEntity.equals(_existingBodyEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "BodyEntity(com.calvinia.muscle.editor.detect.room.entities.BodyEntity).\n"
                  + " Expected:\n" + _infoBodyEntity + "\n"
                  + " Found:\n" + _existingBodyEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsHumanSegmentEntity = new HashMap<String, TableInfo.Column>(6);
        _columnsHumanSegmentEntity.put("time", new TableInfo.Column("time", "INTEGER", true, 1, null, 1));
        _columnsHumanSegmentEntity.put("imagePath", new TableInfo.Column("imagePath", "TEXT", false, 0, null, 1));
        _columnsHumanSegmentEntity.put("width", new TableInfo.Column("width", "INTEGER", true, 0, null, 1));
        _columnsHumanSegmentEntity.put("height", new TableInfo.Column("height", "INTEGER", true, 0, null, 1));
        _columnsHumanSegmentEntity.put("rect", new TableInfo.Column("rect", "BLOB", false, 0, null, 1));
        _columnsHumanSegmentEntity.put("contours", new TableInfo.Column("contours", "BLOB", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHumanSegmentEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHumanSegmentEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHumanSegmentEntity = new TableInfo("HumanSegmentEntity", _columnsHumanSegmentEntity, _foreignKeysHumanSegmentEntity, _indicesHumanSegmentEntity);
        final TableInfo _existingHumanSegmentEntity = TableInfo.read(_db, "HumanSegmentEntity");
        if (! _infoHumanSegmentEntity.equals(_existingHumanSegmentEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "HumanSegmentEntity(com.calvinia.muscle.editor.detect.room.entities.HumanSegmentEntity).\n"
                  + " Expected:\n" + _infoHumanSegmentEntity + "\n"
                  + " Found:\n" + _existingHumanSegmentEntity);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "943daea92967a2e828e76dc20add26d4", "1ae56931075e9ef72acc90708a230f75");
    final SupportSQLiteOpenHelper.Configuration.Builder _builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _builder.name(configuration.name);
    _builder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _config = _builder.build();
    // The factory from the configuration creates the helper, and the callback above drives table
    // creation, migration and validation.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_config);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Changes are tracked for all three tables, with no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "FaceEntity","BodyEntity","HumanSegmentEntity");
  }

  @Override
  public void clearAllTables() {
    // Must run off the main thread, because it writes and vacuums the whole file.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `FaceEntity`");
      _db.execSQL("DELETE FROM `BodyEntity`");
      _db.execSQL("DELETE FROM `HumanSegmentEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint runs after the transaction ends. VACUUM runs only when no outer
      // transaction is still open, because SQLite refuses VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes it needs. All three lists are empty.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(FaceDao.class, FaceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BodyDao.class, BodyDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(HumanSegmentDao.class, HumanSegmentDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public FaceDao faceDao() {
    // The fast path returns the existing DAO without locking. The locked re-check ensures that
    // only one `FaceDao_Impl` is created when threads race.
    if (_faceDao != null) {
      return _faceDao;
    } else {
      synchronized(this) {
        if(_faceDao == null) {
          _faceDao = new FaceDao_Impl(this);
        }
        return _faceDao;
      }
    }
  }

  @Override
  public BodyDao bodyDao() {
    // Same double-checked pattern as `faceDao`, yielding one `BodyDao_Impl` per database.
    if (_bodyDao != null) {
      return _bodyDao;
    } else {
      synchronized(this) {
        if(_bodyDao == null) {
          _bodyDao = new BodyDao_Impl(this);
        }
        return _bodyDao;
      }
    }
  }

  @Override
  public HumanSegmentDao humanSegmentDao() {
    // Same double-checked pattern as `faceDao`, yielding one `HumanSegmentDao_Impl` per database.
    if (_humanSegmentDao != null) {
      return _humanSegmentDao;
    } else {
      synchronized(this) {
        if(_humanSegmentDao == null) {
          _humanSegmentDao = new HumanSegmentDao_Impl(this);
        }
        return _humanSegmentDao;
      }
    }
  }
}
