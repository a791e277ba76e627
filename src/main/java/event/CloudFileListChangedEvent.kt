package event

/** Posted after the stored backup records were wiped. */
class CloudFileListChangedEvent
