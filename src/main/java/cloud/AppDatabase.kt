package cloud

import android.content.Context
import drive.DriveFile
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Browser of the drive. The drive is a folder on the device; each backup is a folder in its root
 * named [BACKUP_PREFIX] plus the time it was made. Errors are thrown as CancellationException.
 */
class AppDatabase private constructor(private val context: Context) {
    val root = File(context.filesDir, "cloud_backup")
    @Volatile
    private var currentDirectory: DriveFile? = null

    fun getRootFiles(onRoot: (DriveFile) -> Unit): List<DriveFile>? {
        root.mkdirs()
        return toDriveFile(root).let {
            onRoot(it)
            getFiles(it)
        }
    }

    fun getCurrentFiles(): List<DriveFile>? = getFiles(currentDirectory ?: toDriveFile(root))

    fun getFiles(directory: DriveFile): List<DriveFile>? {
        val dir = file(directory)
        if (!dir.isDirectory) throw CancellationException("Folder not found: ${directory.name}")
        return dir.listFiles()?.sortedBy { it.name }?.map { toDriveFile(it) }
    }

    fun getCurrentDirectory() = currentDirectory

    fun setCurrentDirectory(directory: DriveFile) {
        currentDirectory = directory
    }

    fun file(driveFile: DriveFile) = File(root, driveFile.id)

    fun backupFolders() = getRootFiles {}.orEmpty().filter { it.description == AUDIO_BACKUP_DIRECTORY }

    private fun toDriveFile(file: File) = DriveFile(
        file.relativeTo(root).path,
        file.name,
        if (file.isDirectory && file.name.startsWith(BACKUP_PREFIX)) AUDIO_BACKUP_DIRECTORY else "",
        file.isDirectory,
    )

    companion object {
        const val BACKUP_PREFIX = "AudioBackup_"
        const val AUDIO_BACKUP_DIRECTORY = "Audio Backup Directory"
        private var instance: AppDatabase? = null

        /** One drive per application. */
        @Synchronized
        fun getInstance(context: Context): AppDatabase {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: AppDatabase(app).also { instance = it }
        }
    }
}
