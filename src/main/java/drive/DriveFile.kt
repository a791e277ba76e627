package drive

/** A file or folder of the drive; id is its path below the drive's root. */
data class DriveFile(
    val id: String,
    val name: String,
    val description: String?,
    val isDirectory: Boolean = false,
)
