package events

/** Posted when a backup run finished every recording. */
class BackupCompleteEvent
