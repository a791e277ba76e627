package cn.fenvaro.soundrecorder.backup.model.entities

/** Row of audio_cloud_backup_success: the recording audioId was backed up at successDate. */
data class AudioCloudBackupSuccessEntity(val id: Long, val audioId: Long, val successDate: Long)
