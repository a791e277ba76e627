package cn.fenvaro.soundrecorder.backup.model.entities

/** Row of audio_cloud_backup_failure: backing up the recording audioId failed at failureDate. */
data class AudioCloudBackupFailureEntity(val id: Long, val audioId: Long, val failureDate: Long)
