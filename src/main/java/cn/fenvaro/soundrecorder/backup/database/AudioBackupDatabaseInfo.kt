/*
 * Declares a Room database that exposes success and failure DAOs, and hands out one cached
 * instance per application context from a synchronized factory.
 */
package cn.fenvaro.soundrecorder.backup.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import dao.FailureDao
import dao.SuccessDao

/**
 * Each subclass must supply both a SuccessDao and a FailureDao.
 */
abstract class AudioBackupDatabaseInfo : RoomDatabase() {

    abstract fun getSuccessDao(): SuccessDao

    abstract fun getFailureDao(): FailureDao

    companion object {
        private var instance: Pair<Context, AudioBackupDatabaseInfo>? = null

        /** One database per application. */
        @Synchronized
        fun getInstance(context: Context): AudioBackupDatabaseInfo {
            val app = context.applicationContext
            // The cache hits only when the stored context is the very same application context
            // object; otherwise a new database is built and it replaces the cache.
            instance?.let { if (it.first === app) return it.second }
            return Room.databaseBuilder(app, AudioBackupDatabaseInfo::class.java, "audio_cloud_backup.db").build()
                .also { instance = app to it }
        }
    }
}
