/*
 * Contract for success rows: a suspending insert, a read of the whole table, and a delete of every
 * row.
 */
package dao

import cn.fenvaro.soundrecorder.backup.model.entities.AudioCloudBackupSuccessEntity

interface SuccessDao {
    /** Replaces the row of the same audio id. */
    suspend fun insert(entity: AudioCloudBackupSuccessEntity)

    suspend fun getAll(): List<AudioCloudBackupSuccessEntity>

    suspend fun clearAll()
}
