/*
 * Holds the signed-in drive account as LiveData and restores backup folders from AppDatabase into
 * the app's sound_recorder folder. Every account change goes through setAccount, which updates the
 * name and the sign-in state at once and then checks the drive for backups in the background. A
 * restore runs on the IO dispatcher as one remembered job, so cancelRestore can stop it. A restore
 * reports its progress and outcome only as CloudBackupProgressEvent posts on the default EventBus.
 */
package viewmodel

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import cloud.AppDatabase
import cn.fenvaro.soundrecorder.R
import drive.DriveFile
import event.CloudBackupProgressEvent
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import signin.SignInLauncher

/** Account of the drive, and restoring backups into the recordings folder. */
class CloudBackupViewModel(application: Application) : AndroidViewModel(application) {
    private val signInState = MutableLiveData<Boolean>()
    private val accountName = MutableLiveData<String?>()
    private val hasCloudBackup = MutableLiveData<Boolean>()
    private var restoreJob: Job? = null

    fun signInState(): LiveData<Boolean> = signInState

    fun accountName(): LiveData<String?> = accountName

    /** Emits after every account change: whether the drive holds a backup. */
    fun hasCloudBackup(): LiveData<Boolean> = hasCloudBackup

    /**
     * Reads the current LiveData value, so the result reflects the last setAccount call made on
     * the main thread.
     */
    fun isSignedIn() = accountName.value != null

    fun loadAccount(activity: Activity) = setAccount(SignInLauncher.account(activity))

    fun signIn(launcher: SignInLauncher) = launcher.launch { setAccount(it) }

    fun signOut(activity: Activity) {
        SignInLauncher.signOut(activity)
        setAccount(null)
    }

    private fun setAccount(name: String?) {
        accountName.value = name
        signInState.value = name != null
        // When name is null the && short-circuits, so signing out emits false without touching the
        // drive. Otherwise the folder listing runs on IO, and the result is set back on
        // viewModelScope's main dispatcher.
        viewModelScope.launch {
            hasCloudBackup.value = name != null &&
                    withContext(Dispatchers.IO) { drive().backupFolders().isNotEmpty() }
        }
    }

    fun restoreAll() {
        // Each restore overwrites restoreJob, so cancelRestore reaches only the most recent one.
        restoreJob = viewModelScope.launch(Dispatchers.IO) { copyBack(drive().backupFolders()) }
    }

    fun restore(list: List<DriveFile>) {
        restoreJob = viewModelScope.launch(Dispatchers.IO) { copyBack(list) }
    }

    fun cancelRestore() {
        restoreJob?.cancel()
    }

    /** Copies the files of each backup folder into the recordings folder, keeping existing ones. */
    private suspend fun copyBack(folders: List<DriveFile>) {
        val app = getApplication<Application>()
        // Without external storage the restore returns without posting any event.
        val target = app.getExternalFilesDir("sound_recorder") ?: return
        try {
            // A folder whose listing is null adds nothing, and subfolders are skipped, so only
            // plain files at the top level of each chosen folder are copied.
            val files = folders.flatMap { drive().file(it).listFiles()?.filter(File::isFile).orEmpty() }
            // A progress of -1 marks every ending other than completion: an empty selection here,
            // and cancellation or an I/O failure below.
            if (files.isEmpty()) return post(-1f, app.getString(R.string.cloud_restore_notes_check_reselect_tip))
            files.forEachIndexed { index, file ->
                currentCoroutineContext().ensureActive()
                // The ensureActive check just above throws CancellationException once the job is
                // cancelled, which lands in the catch below. Progress is posted before each copy:
                // with four files the events read 0, 0.25, 0.5 and 0.75, and 1 comes only after
                // the loop.
                post(index.toFloat() / files.size, file.name)
                val restored = File(target, file.name)
                if (!restored.exists()) file.copyTo(restored)
            }
            // The broadcast is limited to this package and is sent before the completion event.
            app.sendBroadcast(Intent("refresh_file_list_broadcast").setPackage(app.packageName))
            post(1f, app.getString(R.string.cloud_restore_notes_completed_tip))
        } catch (e: CancellationException) {
            post(-1f, app.getString(R.string.restore_cancel))
        } catch (e: IOException) {
            post(-1f, app.getString(R.string.cloud_restore_notes_error_reselect_tip))
        }
    }

    private fun post(progress: Float, message: String) =
        EventBus.getDefault().post(CloudBackupProgressEvent(progress, message))

    private fun drive() = AppDatabase.getInstance(getApplication())
}
