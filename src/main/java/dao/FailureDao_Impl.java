/*
 * Implements the failure DAO with fixed SQL run through Room's CoroutinesRoom.execute. With the
 * true flag, each block runs inside a transaction, and the suspended caller resumes when the block
 * finishes.
 */
package dao;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import cn.fenvaro.soundrecorder.backup.model.entities.AudioCloudBackupFailureEntity;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class FailureDao_Impl implements FailureDao {
  private final RoomDatabase __db;

  public FailureDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public Object insert(AudioCloudBackupFailureEntity entity, Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, () -> {
      // Binds the entity's own id along with the other columns. OR REPLACE drops any row that
      // conflicts on a unique key before inserting.
      SupportSQLiteStatement _stmt = __db.compileStatement("INSERT OR REPLACE INTO `audio_cloud_backup_failure` (`id`,`audio_id`,`failure_date`) VALUES (?,?,?)");
      _stmt.bindLong(1, entity.getId());
      _stmt.bindLong(2, entity.getAudioId());
      _stmt.bindLong(3, entity.getFailureDate());
      _stmt.executeInsert();
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object clearAll(Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, () -> {
      __db.compileStatement("DELETE FROM `audio_cloud_backup_failure`").executeUpdateDelete();
      return Unit.INSTANCE;
    }, $completion);
  }

  /**
   * Empty: every column is a plain long, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
