package manager

import android.content.Context
import android.preference.PreferenceManager
import cloud.AppDatabase
import cloudbackup.BackupManager
import cn.fenvaro.soundrecorder.backup.database.AudioBackupDatabaseInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Auto backup: a stored flag, and backing up the recordings that have no success row yet. */
class CloudBackupManager private constructor(private val context: Context) {
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun setAutoBackupEnabled(enabled: Boolean) = preferences.edit().putBoolean("cloud_auto_backup", enabled).apply()

    fun isAutoBackupEnabled() = preferences.getBoolean("cloud_auto_backup", false)

    suspend fun startAutoBackup() = withContext(Dispatchers.IO) {
        val backedUp = AudioBackupDatabaseInfo.getInstance(context).getSuccessDao().getAll().map { it.audioId }.toSet()
        val backupManager = BackupManager.getInstance(context)
        val files = backupManager.recordings().filter { backupManager.audioId(it) !in backedUp }
        if (files.isNotEmpty()) backupManager.backup(files, { _, _, _ -> }, {})
    }

    /** With a single backup on the drive there is nothing to choose: restore it all. */
    fun shouldRestoreAll() = AppDatabase.getInstance(context).backupFolders().size == 1

    companion object {
        private var instance: CloudBackupManager? = null

        @Synchronized
        fun getInstance(context: Context): CloudBackupManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: CloudBackupManager(app).also { instance = it }
        }
    }
}
