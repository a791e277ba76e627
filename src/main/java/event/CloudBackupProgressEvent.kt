package event

/**
 * Backup or restore progress: a fraction from 0 to 1 (-1 when a run ends without finishing) and
 * the message shown in the progress dialog.
 */
class CloudBackupProgressEvent(private val progress: Float, private val message: String) {
    fun progress() = progress
    fun message() = message
}
