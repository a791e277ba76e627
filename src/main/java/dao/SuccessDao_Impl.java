/*
 * Implements the success DAO with fixed SQL through Room's CoroutinesRoom.execute. Writes run in a
 * transaction and the read does not; each call suspends until its block finishes.
 */
package dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import cn.fenvaro.soundrecorder.backup.model.entities.AudioCloudBackupSuccessEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class SuccessDao_Impl implements SuccessDao {
  private final RoomDatabase __db;

  public SuccessDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public Object insert(AudioCloudBackupSuccessEntity entity, Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, () -> {
      // Every column, id included, comes from the entity. OR REPLACE first removes any row
      // clashing on a unique key.
      SupportSQLiteStatement _stmt = __db.compileStatement("INSERT OR REPLACE INTO `audio_cloud_backup_success` (`id`,`audio_id`,`success_date`) VALUES (?,?,?)");
      _stmt.bindLong(1, entity.getId());
      _stmt.bindLong(2, entity.getAudioId());
      _stmt.bindLong(3, entity.getSuccessDate());
      _stmt.executeInsert();
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object getAll(Continuation<? super List<AudioCloudBackupSuccessEntity>> $completion) {
    return CoroutinesRoom.execute(__db, false, () -> {
      // The cursor is closed by try-with-resources even if mapping throws. Columns are read by
      // position, matching the SELECT order.
      try (Cursor _cursor = __db.query("SELECT `id`, `audio_id`, `success_date` FROM `audio_cloud_backup_success`", null)) {
        // An empty table yields an empty list. With no ORDER BY, row order is whatever SQLite
        // returns.
        List<AudioCloudBackupSuccessEntity> _result = new ArrayList<>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          _result.add(new AudioCloudBackupSuccessEntity(_cursor.getLong(0), _cursor.getLong(1), _cursor.getLong(2)));
        }
        return _result;
      }
    }, $completion);
  }

  @Override
  public Object clearAll(Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, () -> {
      __db.compileStatement("DELETE FROM `audio_cloud_backup_success`").executeUpdateDelete();
      return Unit.INSTANCE;
    }, $completion);
  }

  /**
   * Empty: every column maps straight to a long.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
