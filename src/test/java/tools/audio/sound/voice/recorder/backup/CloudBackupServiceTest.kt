/*
 * Checks that cancelling a running backup in CloudBackupService reports the cancellation once and
 * stops further copying. The test registers itself on the default EventBus to record every
 * progress message. It sends the cancel intent from inside the first progress callback, so the
 * cancel arrives mid-backup. The file also defines waitUntil, the polling helper that the backup
 * tests in this package share.
 */
package tools.audio.sound.voice.recorder.backup

import android.app.Application
import android.os.Looper
import cloud.AppDatabase
import cn.fenvaro.soundrecorder.backup.service.CloudBackupService
import event.CloudBackupProgressEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tools.audio.sound.voice.recorder.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CloudBackupServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val messages = ArrayList<String>()
    private var onProgress: () -> Unit = {}

    @Subscribe
    fun onProgress(event: CloudBackupProgressEvent) {
        messages.add(event.message())
        onProgress()
    }

    @After
    fun tearDown() = EventBus.getDefault().unregister(this)

    @Test
    fun cancelPostsBackupCancelledOnce() {
        for (name in listOf("a.amr", "b.amr", "c.amr")) File(app.getExternalFilesDir("sound_recorder"), name).writeText(name)
        EventBus.getDefault().register(this)
        val service = Robolectric.buildService(CloudBackupService::class.java).create().get()
        // The handler is one-shot: it clears itself before sending cancel, so later progress
        // events trigger nothing.
        onProgress = {
            onProgress = {}
            service.onStartCommand(CloudBackupService.createCancelIntent(app), 0, 2)
        }
        service.onStartCommand(CloudBackupService.createBackupAllIntent(app), 0, 1)
        val cancelled = app.getString(R.string.backup_cancel)
        waitUntil { cancelled in messages }
        // The extra sleep gives any duplicate cancel message time to arrive before the count is
        // taken.
        Thread.sleep(200)
        assertEquals(1, messages.count { it == cancelled })
        val drive = AppDatabase.getInstance(app)
        // Only the first recording, a.amr, is expected in the single backup folder.
        assertEquals(listOf("a.amr"), drive.getFiles(drive.backupFolders().single())!!.map { it.name })
    }
}

fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    // The condition is checked before each idle. Each pass runs queued main-thread tasks, then
    // sleeps 10 ms so background threads can advance. After 10 seconds, check throws "timed out".
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
