/*
 * Implements the Room database behind two tables that record, per audio id, a cloud backup success
 * or failure with its date. createOpenHelper gives Room's open helper a delegate for schema
 * version 1. The delegate creates the tables, checks existing tables against the expected columns
 * and indices, and forwards create, open and destructive-migration events to the registered
 * callbacks. The invalidation tracker watches both tables, and clearAllTables empties both in one
 * transaction. Each DAO is built lazily, once per database instance, using double-checked locking
 * on a volatile field.
 */
package cn.fenvaro.soundrecorder.backup.database;

import androidx.room.InvalidationTracker;

import dao.FailureDao;
import dao.FailureDao_Impl;
import dao.SuccessDao;
import dao.SuccessDao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class AudioBackupDatabaseInfo_Impl extends AudioBackupDatabaseInfo {
  /**
   * Set once by getSuccessDao(). It is volatile so that the unlocked first read there sees an
   * instance fully published by another thread.
   */
  private volatile SuccessDao _successDao;

  private volatile FailureDao _failureDao;

  // Builds the open helper that creates, opens and validates the database
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The argument 1 is the schema version. RoomOpenHelper checks the stored hash in
    // room_master_table against the two trailing strings when it opens the database.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      // Creates all tables
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS makes a repeated run harmless when the table is already present.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `audio_cloud_backup_success` (`id` INTEGER NOT NULL, `audio_id` INTEGER NOT NULL, `success_date` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // The unique index allows at most one success row per audio_id, so a second insert for the
        // same audio breaks this constraint.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_audio_cloud_backup_success_audio_id` ON `audio_cloud_backup_success` (`audio_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `audio_cloud_backup_failure` (`id` INTEGER NOT NULL, `audio_id` INTEGER NOT NULL, `failure_date` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_audio_cloud_backup_failure_audio_id` ON `audio_cloud_backup_failure` (`audio_id`)");
        // Room keeps the schema's identity hash here, in the single row with id 42.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The literal must stay identical to the first hash string passed to the RoomOpenHelper constructor
        // below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '136bd95f44f7776eb67f81d1dd3c8adb')");
      }

      // Drops all tables and notifies the callbacks
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `audio_cloud_backup_success`");
        _db.execSQL("DROP TABLE IF EXISTS `audio_cloud_backup_failure`");
        // When mCallbacks is null, no notification is sent. Each element is cast to Callback, so any other
        // element type fails at runtime.
        if (AudioBackupDatabaseInfo_Impl.this.mCallbacks != null) {
          // The size is read once before the loop, so callbacks added to the list during the loop
          // are not called.
          for (int _i = 0, _size = AudioBackupDatabaseInfo_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) AudioBackupDatabaseInfo_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
          }
        }
      }

      // Notifies the callbacks that the database was created
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (AudioBackupDatabaseInfo_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AudioBackupDatabaseInfo_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) AudioBackupDatabaseInfo_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      // Keeps the opened database and notifies the callbacks
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned first, so the tracker and the element callbacks that run after it in this method
        // find it set.
        AudioBackupDatabaseInfo_Impl.this.mDatabase = _db;
        // Starts change tracking on the database that was just opened. Observers get no
        // notifications before this runs.
        AudioBackupDatabaseInfo_Impl.this.internalInitInvalidationTracker(_db);
        if (AudioBackupDatabaseInfo_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AudioBackupDatabaseInfo_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) AudioBackupDatabaseInfo_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      // No work is needed after a migration.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes Room's FTS sync triggers before a migration changes the schema.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Checks that the existing tables match the expected schema
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // These expected columns and indices must mirror the CREATE statements in createAllTables(). Any
        // difference in type, nullability or primary key makes the check below fail.
        final HashMap<String, TableInfo.Column> _columnsAudioCloudBackupSuccess = new HashMap<String, TableInfo.Column>(3);
        // The arguments are name, type, not-null, primary-key position (1 is the first key column,
        // 0 is not in the key), default value (none), and a source flag. So id is the only key
        // column, and audio_id and success_date are plain not-null columns.
        _columnsAudioCloudBackupSuccess.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsAudioCloudBackupSuccess.put("audio_id", new TableInfo.Column("audio_id", "INTEGER", true, 0, null, 1));
        _columnsAudioCloudBackupSuccess.put("success_date", new TableInfo.Column("success_date", "INTEGER", true, 0, null, 1));
        // There are no foreign keys, so if the real table had one, the comparison would fail.
        final HashSet _foreignKeysAudioCloudBackupSuccess = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesAudioCloudBackupSuccess = new HashSet<TableInfo.Index>(1);
        // The index is unique, covers audio_id ascending, and has the same name as the CREATE
        // INDEX statement. A different name also counts as a mismatch.
        _indicesAudioCloudBackupSuccess.add(new TableInfo.Index("index_audio_cloud_backup_success_audio_id", true, Arrays.asList("audio_id"), Arrays.asList("ASC")));
        final TableInfo _infoAudioCloudBackupSuccess = new TableInfo("audio_cloud_backup_success", _columnsAudioCloudBackupSuccess, _foreignKeysAudioCloudBackupSuccess, _indicesAudioCloudBackupSuccess);
        // Reads the table's actual columns, foreign keys and indices from the open database.
        final TableInfo _existingAudioCloudBackupSuccess = TableInfo.read(_db, "audio_cloud_backup_success");
        // On a mismatch, the result carries both the expected and the found definitions, and
        // RoomOpenHelper reports it as an error instead of opening the database.
        if (! _infoAudioCloudBackupSuccess.equals(_existingAudioCloudBackupSuccess)) {
          return new RoomOpenHelper.ValidationResult(false, "audio_cloud_backup_success(cn.fenvaro.soundrecorder.backup.model.entities.AudioCloudBackupSuccessEntity).\n"
                  + " Expected:\n" + _infoAudioCloudBackupSuccess + "\n"
                  + " Found:\n" + _existingAudioCloudBackupSuccess);
        }
        // The failure table is checked only after the success table passes, so only the first
        // mismatch is reported.
        final HashMap<String, TableInfo.Column> _columnsAudioCloudBackupFailure = new HashMap<String, TableInfo.Column>(3);
        _columnsAudioCloudBackupFailure.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsAudioCloudBackupFailure.put("audio_id", new TableInfo.Column("audio_id", "INTEGER", true, 0, null, 1));
        _columnsAudioCloudBackupFailure.put("failure_date", new TableInfo.Column("failure_date", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysAudioCloudBackupFailure = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesAudioCloudBackupFailure = new HashSet<TableInfo.Index>(1);
        _indicesAudioCloudBackupFailure.add(new TableInfo.Index("index_audio_cloud_backup_failure_audio_id", true, Arrays.asList("audio_id"), Arrays.asList("ASC")));
        final TableInfo _infoAudioCloudBackupFailure = new TableInfo("audio_cloud_backup_failure", _columnsAudioCloudBackupFailure, _foreignKeysAudioCloudBackupFailure, _indicesAudioCloudBackupFailure);
        final TableInfo _existingAudioCloudBackupFailure = TableInfo.read(_db, "audio_cloud_backup_failure");
        if (! _infoAudioCloudBackupFailure.equals(_existingAudioCloudBackupFailure)) {
          return new RoomOpenHelper.ValidationResult(false, "audio_cloud_backup_failure(cn.fenvaro.soundrecorder.backup.model.entities.AudioCloudBackupFailureEntity).\n"
                  + " Expected:\n" + _infoAudioCloudBackupFailure + "\n"
                  + " Found:\n" + _existingAudioCloudBackupFailure);
        }
        // Both tables match, so the database can be used.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "136bd95f44f7776eb67f81d1dd3c8adb", "08cf55e24f22ba095112f67d0794a044");
    // The file name comes from the configuration. A null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory in the configuration decides which SQLite implementation backs the helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Tracks changes of both backup tables
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Writes to either named table notify the observers registered for that table.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "audio_cloud_backup_success","audio_cloud_backup_failure");
  }

  // Type converters required by each DAO
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The map is keyed by DAO interface, and Room checks that every converter class listed here
    // was supplied when the database was built.
    _typeConvertersMap.put(SuccessDao.class, SuccessDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FailureDao.class, FailureDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs
  @Override
  public Set getRequiredAutoMigrationSpecs() {
    final HashSet _autoMigrationSpecsSet = new HashSet();
    return _autoMigrationSpecsSet;
  }

  // No auto-migrations
  @Override
  public List getAutoMigrations(Map autoMigrationSpecs) {
    List _autoMigrations = new ArrayList();
    return _autoMigrations;
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, unless the database allows main-thread queries.
    super.assertNotMainThread();
    try {
      // The two deletes run in one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `audio_cloud_backup_success`");
      getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `audio_cloud_backup_failure`");
      // Without this call, endTransaction rolls back both deletes.
      super.setTransactionSuccessful();
    } finally {
      // Runs even if a delete throws, so the transaction is always closed.
      super.endTransaction();
    }
  }

  @Override
  public SuccessDao getSuccessDao() {
    // Once the DAO exists, it is returned without taking the lock.
    if (_successDao != null) {
      return _successDao;
    } else {
      synchronized(this) {
        // Checking again inside the lock stops two racing threads from each creating a DAO.
        if(_successDao == null) {
          _successDao = new SuccessDao_Impl(this);
        }
        return _successDao;
      }
    }
  }

  @Override
  public FailureDao getFailureDao() {
    // Uses the same lazy, locked creation as getSuccessDao(), with its own field.
    if (_failureDao != null) {
      return _failureDao;
    } else {
      synchronized(this) {
        if(_failureDao == null) {
          _failureDao = new FailureDao_Impl(this);
        }
        return _failureDao;
      }
    }
  }
}
