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

import r0.i_2;
import r0.t_2;
import r0.v_2;

import v0.g_2;
import v0.h_2;

public final class AudioBackupDatabaseInfo_Impl extends AudioBackupDatabaseInfo {
  private volatile SuccessDao _successDao;

  private volatile FailureDao _failureDao;

  // Builds the open helper that creates, opens and validates the database
  @Override
  protected h_2 h(i_2 configuration) {
    final v_2 _openCallback = new v_2(configuration, new v_2.b_2(1) {
      // Creates all tables
      @Override
      public void a(g_2 _db) {
        _db.x("CREATE TABLE IF NOT EXISTS `audio_cloud_backup_success` (`id` INTEGER NOT NULL, `audio_id` INTEGER NOT NULL, `success_date` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // The unique index allows at most one success row per audio_id. A second insert for the
        // same audio_id breaks the constraint.
        _db.x("CREATE UNIQUE INDEX IF NOT EXISTS `index_audio_cloud_backup_success_audio_id` ON `audio_cloud_backup_success` (`audio_id`)");
        _db.x("CREATE TABLE IF NOT EXISTS `audio_cloud_backup_failure` (`id` INTEGER NOT NULL, `audio_id` INTEGER NOT NULL, `failure_date` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // The unique index likewise allows at most one failure row per audio_id.
        _db.x("CREATE UNIQUE INDEX IF NOT EXISTS `index_audio_cloud_backup_failure_audio_id` ON `audio_cloud_backup_failure` (`audio_id`)");
        _db.x("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The literal must stay identical to the first hash string passed to the v_2 constructor
        // below.
        _db.x("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '136bd95f44f7776eb67f81d1dd3c8adb')");
      }

      // Drops all tables and notifies the callbacks
      @Override
      public void b(g_2 _db) {
        _db.x("DROP TABLE IF EXISTS `audio_cloud_backup_success`");
        _db.x("DROP TABLE IF EXISTS `audio_cloud_backup_failure`");
        // When h is null, no notification is sent. Each element is cast to t_2.b_2, so any other
        // element type fails at runtime.
        if (AudioBackupDatabaseInfo_Impl.this.h != null) {
          for (int _i = 0, _size = AudioBackupDatabaseInfo_Impl.this.h.size(); _i < _size; _i++) {
            ((t_2.b_2) AudioBackupDatabaseInfo_Impl.this.h.get(_i)).b(_db);
          }
        }
      }

      // Notifies the callbacks that the database was created
      @Override
      public void c(g_2 _db) {
        if (AudioBackupDatabaseInfo_Impl.this.h != null) {
          for (int _i = 0, _size = AudioBackupDatabaseInfo_Impl.this.h.size(); _i < _size; _i++) {
            ((t_2.b_2) AudioBackupDatabaseInfo_Impl.this.h.get(_i)).a(_db);
          }
        }
      }

      // Keeps the opened database and notifies the callbacks
      @Override
      public void d(g_2 _db) {
        // a is assigned first, so w() and the element callbacks that run after it in this method
        // find it set.
        AudioBackupDatabaseInfo_Impl.this.a = _db;
        AudioBackupDatabaseInfo_Impl.this.w(_db);
        if (AudioBackupDatabaseInfo_Impl.this.h != null) {
          for (int _i = 0, _size = AudioBackupDatabaseInfo_Impl.this.h.size(); _i < _size; _i++) {
            ((t_2.b_2) AudioBackupDatabaseInfo_Impl.this.h.get(_i)).c(_db);
          }
        }
      }

      @Override
      public void e(g_2 _db) {
      }

      @Override
      public void f(g_2 _db) {
        t0.b_2.b(_db);
      }

      // Checks that the existing tables match the expected schema
      @Override
      public v_2.c_2 g(g_2 _db) {
        // These expected columns and indices must mirror the CREATE statements in a(). Any
        // difference in type, nullability or primary key makes the check below fail.
        final HashMap<String, t0.d_2.a_2> _columnsAudioCloudBackupSuccess = new HashMap<String, t0.d_2.a_2>(3);
        _columnsAudioCloudBackupSuccess.put("id", new t0.d_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsAudioCloudBackupSuccess.put("audio_id", new t0.d_2.a_2("audio_id", "INTEGER", true, 0, null, 1));
        _columnsAudioCloudBackupSuccess.put("success_date", new t0.d_2.a_2("success_date", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysAudioCloudBackupSuccess = new HashSet(0);
        final HashSet<t0.d_2.e_2> _indicesAudioCloudBackupSuccess = new HashSet<t0.d_2.e_2>(1);
        _indicesAudioCloudBackupSuccess.add(new t0.d_2.e_2("index_audio_cloud_backup_success_audio_id", true, Arrays.asList("audio_id"), Arrays.asList("ASC")));
        final t0.d_2 _infoAudioCloudBackupSuccess = new t0.d_2("audio_cloud_backup_success", _columnsAudioCloudBackupSuccess, _foreignKeysAudioCloudBackupSuccess, _indicesAudioCloudBackupSuccess);
        final t0.d_2 _existingAudioCloudBackupSuccess = t0.d_2.a(_db, "audio_cloud_backup_success");
        // Returns at the first mismatch, so the failure table is not checked when this one
        // differs. The message lists the expected and found layouts.
        if (! _infoAudioCloudBackupSuccess.equals(_existingAudioCloudBackupSuccess)) {
          return new v_2.c_2(false, "audio_cloud_backup_success(cn.fenvaro.soundrecorder.backup.model.entities.AudioCloudBackupSuccessEntity).\n"
                  + " Expected:\n" + _infoAudioCloudBackupSuccess + "\n"
                  + " Found:\n" + _existingAudioCloudBackupSuccess);
        }
        final HashMap<String, t0.d_2.a_2> _columnsAudioCloudBackupFailure = new HashMap<String, t0.d_2.a_2>(3);
        _columnsAudioCloudBackupFailure.put("id", new t0.d_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsAudioCloudBackupFailure.put("audio_id", new t0.d_2.a_2("audio_id", "INTEGER", true, 0, null, 1));
        _columnsAudioCloudBackupFailure.put("failure_date", new t0.d_2.a_2("failure_date", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysAudioCloudBackupFailure = new HashSet(0);
        final HashSet<t0.d_2.e_2> _indicesAudioCloudBackupFailure = new HashSet<t0.d_2.e_2>(1);
        _indicesAudioCloudBackupFailure.add(new t0.d_2.e_2("index_audio_cloud_backup_failure_audio_id", true, Arrays.asList("audio_id"), Arrays.asList("ASC")));
        final t0.d_2 _infoAudioCloudBackupFailure = new t0.d_2("audio_cloud_backup_failure", _columnsAudioCloudBackupFailure, _foreignKeysAudioCloudBackupFailure, _indicesAudioCloudBackupFailure);
        final t0.d_2 _existingAudioCloudBackupFailure = t0.d_2.a(_db, "audio_cloud_backup_failure");
        if (! _infoAudioCloudBackupFailure.equals(_existingAudioCloudBackupFailure)) {
          return new v_2.c_2(false, "audio_cloud_backup_failure(cn.fenvaro.soundrecorder.backup.model.entities.AudioCloudBackupFailureEntity).\n"
                  + " Expected:\n" + _infoAudioCloudBackupFailure + "\n"
                  + " Found:\n" + _existingAudioCloudBackupFailure);
        }
        // Both tables matched, so the schema is accepted.
        return new v_2.c_2(true, null);
      }
    }, "136bd95f44f7776eb67f81d1dd3c8adb", "08cf55e24f22ba095112f67d0794a044");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.a)
        .d(configuration.b)
        .c(_openCallback)
        .b();
    final h_2 _helper = configuration.c.a(_sqliteConfig);
    return _helper;
  }

  // Tracks changes of both backup tables
  @Override
  protected InvalidationTracker g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the tables named here produce change notifications. A new table must be added to this
    // list as well.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "audio_cloud_backup_success","audio_cloud_backup_failure");
  }

  // Type converters required by each DAO
  @Override
  protected Map<Class<?>, List<Class<?>>> q() {
    // Keyed by DAO interface. Each value lists what that DAO's implementation reports it needs.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(SuccessDao.class, SuccessDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FailureDao.class, FailureDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs
  @Override
  public Set p() {
    final HashSet _autoMigrationSpecsSet = new HashSet();
    return _autoMigrationSpecsSet;
  }

  // No auto-migrations
  @Override
  public List j(Map autoMigrationSpecs) {
    List _autoMigrations = new ArrayList();
    return _autoMigrations;
  }

  @Override
  public SuccessDao getSuccessDao() {
    // Double-checked locking. The field is volatile, so the unlocked read never sees a half-built
    // DAO, and only one SuccessDao_Impl is ever created per database object.
    if (_successDao != null) {
      return _successDao;
    } else {
      synchronized(this) {
        if(_successDao == null) {
          _successDao = new SuccessDao_Impl(this);
        }
        return _successDao;
      }
    }
  }

  @Override
  public FailureDao getFailureDao() {
    // Same double-checked locking as getSuccessDao(), so only one FailureDao_Impl is ever created
    // per database object.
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
