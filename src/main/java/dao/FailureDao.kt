/*
 * Contract for writing failure rows and wiping them all, both as suspending calls.
 */
package dao

import cn.fenvaro.soundrecorder.backup.model.entities.AudioCloudBackupFailureEntity

interface FailureDao {
    /** Replaces the row of the same audio id. */
    suspend fun insert(entity: AudioCloudBackupFailureEntity)

    suspend fun clearAll()
}
