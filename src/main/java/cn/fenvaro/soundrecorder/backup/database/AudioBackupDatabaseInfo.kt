package cn.fenvaro.soundrecorder.backup.database

import dao.AudioDao
import dao.BackupDao
import r0.t_2

/**
 * Each subclass must supply both an AudioDao and a BackupDao.
 */
abstract class AudioBackupDatabaseInfo : t_2() {

    abstract fun getAudioDao(): AudioDao

    abstract fun getBackupDao(): BackupDao
}
