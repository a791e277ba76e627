package event

/** Posted when the backup service starts (true) and ends (false). */
class CloudBackupStateEvent(private val backingUp: Boolean) {
    fun isBackingUp() = backingUp
}
