/*
 * Robolectric tests that drive the backups screen by clicks and then check the drive folders, the
 * success table and the dialogs the screen leaves behind. The drive behind AppDatabase is a local
 * folder tree, so a test can seed backups by writing files under its root or by calling
 * BackupManager directly. Each test starts one activity through start, and tearDown destroys it
 * through the saved controller and resets VIP status. Robolectric only queues started services, so
 * tests either replay those intents into CloudBackupService by hand or just read the queued
 * actions. Waiting goes through the shared waitUntil, which idles the main looper between checks.
 */
package tools.audio.sound.voice.recorder.backup

import android.Manifest
import android.app.ActivityManager
import android.app.Dialog
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import cloud.AppDatabase
import cloudbackup.BackupManager
import cn.fenvaro.soundrecorder.backup.database.AudioBackupDatabaseInfo
import cn.fenvaro.soundrecorder.backup.service.CloudBackupService
import cn.fenvaro.soundrecorder.backup.ui.activity.BackupsActivity
import cn.fenvaro.soundrecorder.backup.ui.dialog.CloudBackupAudioSelectedDialog
import com.drake.brv.BindingAdapter
import fenvaro.iab.lib.vip.activity.KuxunVipBillingActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import manager.CloudBackupManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import tools.audio.sound.voice.recorder.R
import utils.VipUtils
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupsActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This is the folder the app writes recordings into. Test files are written here before the
     * activity starts, so its first listing sees them.
     */
    private val recordings = app.getExternalFilesDir("sound_recorder")!!
    private lateinit var controller: ActivityController<BackupsActivity>

    @After
    fun tearDown() {
        VipUtils.setVip(false)
        // The isInitialized check covers a test that failed before start assigned the controller.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    private fun start(vararg names: String): BackupsActivity {
        // Each file's content is its own name, which lets restore tests compare content after
        // copying it back.
        names.forEach { File(recordings, it).writeText(it) }
        controller = Robolectric.buildActivity(BackupsActivity::class.java).setup()
        return controller.get()
    }

    private fun click(activity: BackupsActivity, id: Int) {
        activity.requireViewById<View>(id).performClick()
        waitUntil { true }
    }

    private fun commonDialog(): Dialog {
        // Polls because the dialog may appear only after posted main-thread work has run.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    private fun confirmCommonDialog() = commonDialog().requireViewById<View>(R.id.dialog_common_tv_ok).performClick()

    private fun dialog(activity: BackupsActivity, tag: String) =
        activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun positiveText(activity: BackupsActivity) =
        dialog(activity, "BackupProgressDialog")!!.requireView().requireViewById<TextView>(R.id.base_menu_positive).text.toString()

    private fun nextServiceAction() = shadowOf(app).nextStartedService?.action

    /** Backup now, with the service run on the intents the screen sent, until the dialog reads OK. */
    private fun backUp(activity: BackupsActivity) {
        click(activity, R.id.cloud_backup_layout)
        // The screen only queues service intents. Here they are replayed into one service in the
        // order they were queued, each with a new start id.
        val service = Robolectric.buildService(CloudBackupService::class.java).create()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // The positive button reading OK is the signal that the backup has finished.
        waitUntil { positiveText(activity) == app.getString(R.string.ok) }
    }

    /**
     * Reads the success table on the test thread by blocking on the DAO call.
     */
    private fun successRows() = runBlocking { AudioBackupDatabaseInfo.getInstance(app).getSuccessDao().getAll() }

    @Test
    fun signInThenSignOutWithConfirm() {
        val activity = start()
        val account = activity.requireViewById<TextView>(R.id.tv_account_name)
        // The first tap on the account row signs in and fills in the name. The second tap, made
        // while signed in, opens the common dialog, which must be confirmed before the name
        // clears.
        click(activity, R.id.google_account_layout)
        assertTrue(account.text.isNotEmpty())
        click(activity, R.id.google_account_layout)
        confirmCommonDialog()
        assertEquals("", account.text.toString())
    }

    @Test
    fun backupNowCopiesEveryRecordingIntoANewDriveFolder() {
        val activity = start("a.amr", "b.amr", "c.amr")
        click(activity, R.id.google_account_layout)
        backUp(activity)
        val drive = AppDatabase.getInstance(app)
        // All three recordings land in a single new backup folder, listed in name order.
        assertEquals(listOf("a.amr", "b.amr", "c.amr"), drive.getFiles(drive.backupFolders().single())!!.map { it.name })
        assertEquals(3, successRows().size)
        val content = dialog(activity, "BackupProgressDialog")!!.requireView()
        assertEquals("100%", content.requireViewById<TextView>(R.id.tv_progress_text).text.toString())
        assertEquals(app.getString(R.string.backup_cloud), content.requireViewById<TextView>(R.id.tv_progress_title).text.toString())
        // The screen title must still be the app name after the backup.
        assertEquals(app.getString(R.string.app_name), activity.title.toString())
    }

    @Test
    fun okAfterAFinishedBackupOnlyDismisses() {
        val activity = start("a.amr")
        click(activity, R.id.google_account_layout)
        backUp(activity)
        // Granting notification permission rules out a missing permission as the reason no service
        // is started afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        dialog(activity, "BackupProgressDialog")!!.requireView().requireViewById<View>(R.id.base_menu_positive).performClick()
        waitUntil { dialog(activity, "BackupProgressDialog") == null }
        assertNull(nextServiceAction())
    }

    @Test
    fun toBackgroundWhileBackingUpShowsTheNotification() {
        val activity = start("a.amr")
        click(activity, R.id.google_account_layout)
        click(activity, R.id.cloud_backup_layout)
        // Each read of nextStartedService removes that intent from the queue, so this loop drains
        // it. The service never runs, which keeps the backup in progress.
        while (nextServiceAction() != null) Unit
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, CloudBackupService::class.java) }
        // The faked running-service list makes the screen see CloudBackupService as alive when the
        // positive button is pressed.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(running))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        dialog(activity, "BackupProgressDialog")!!.requireView().requireViewById<View>(R.id.base_menu_positive).performClick()
        waitUntil { dialog(activity, "BackupProgressDialog") == null }
        assertEquals("show_cloud_backup_notification", nextServiceAction())
    }

    @Test
    fun restoreCopiesTheSelectedBackupBack() {
        val activity = start("a.amr", "b.amr")
        // Both recordings are backed up directly, then a.amr is deleted locally so only it is
        // missing. b.amr still exists, so the restore keeps it.
        runBlocking { BackupManager.getInstance(app).backupAll({ _, _, _ -> }, {}) }
        File(recordings, "a.amr").delete()
        click(activity, R.id.google_account_layout)
        click(activity, R.id.cloud_restore_layout)
        val selection = dialog(activity, "CloudBackupAudioSelectedDialog")!!.requireView()
        val files = selection.requireViewById<RecyclerView>(R.id.file_list)
        // Waits until the first row is bound as a file card, then taps it to select that backup.
        waitUntil { files.findViewHolderForAdapterPosition(0)?.itemView?.id == R.id.card_view }
        files.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // A nonzero width shows the restore button has been laid out once a backup is selected.
        assertTrue(selection.requireViewById<View>(R.id.base_menu_positive).width > 0)
        selection.requireViewById<View>(R.id.base_menu_positive).performClick()
        waitUntil { positiveText(activity) == app.getString(R.string.ok) }
        // The restored file's content equals its name, which shows the backup copy came back.
        assertEquals("a.amr", File(recordings, "a.amr").readText())
    }

    /** A drive with two backups and a Notes folder; opens the restore selection once its rows show. */
    private fun openRestoreOfTwoBackupsAndNotes(): View {
        val activity = start()
        for (path in listOf("AudioBackup_1/a.amr", "AudioBackup_2/b.amr", "Notes/todo.txt")) {
            // mkdirs creates the two backup folders and Notes under the drive root, and each file
            // holds its own name.
            File(AppDatabase.getInstance(app).root, path).apply { parentFile!!.mkdirs(); writeText(name) }
        }
        click(activity, R.id.google_account_layout)
        click(activity, R.id.cloud_restore_layout)
        val selection = dialog(activity, "CloudBackupAudioSelectedDialog")!!.requireView()
        // The three rows are the two backup folders and the Notes folder.
        waitUntil { selection.requireViewById<RecyclerView>(R.id.file_list).adapter!!.itemCount == 3 }
        return selection
    }

    @Test
    fun selectAllTogglesTheBackupsOnly() {
        val selection = openRestoreOfTwoBackupsAndNotes()
        val files = selection.requireViewById<RecyclerView>(R.id.file_list)
        fun firstChecked() = files.findViewHolderForAdapterPosition(0)?.itemView?.requireViewById<CompoundButton>(R.id.check_box)?.isChecked
        // Select all is pressed three times, so it ends selected. After each press the first row's
        // check box is polled until it follows the toggle.
        for (checked in listOf(true, false, true)) {
            selection.requireViewById<View>(R.id.select_all_button).performClick()
            waitUntil { firstChecked() == checked }
        }
        selection.requireViewById<View>(R.id.base_menu_positive).performClick()
        waitUntil { positiveText(controller.get()) == app.getString(R.string.ok) }
        // Only the two backup files come back, and start() wrote no recordings, so the Notes
        // folder is never part of the select-all restore.
        assertEquals(listOf("a.amr", "b.amr"), recordings.list()!!.sorted())
    }

    @Test
    fun goingBackUpThePathHighlightsTheClickedSegment() {
        val selection = openRestoreOfTwoBackupsAndNotes()
        val files = selection.requireViewById<RecyclerView>(R.id.file_list)
        // Row 2 is the Notes folder. Opening it gives a path of three segments and a single file
        // row.
        files.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val path = selection.requireViewById<RecyclerView>(R.id.directory_list)
        waitUntil { path.adapter!!.itemCount == 3 && files.adapter!!.itemCount == 1 }
        path.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The root segment's text turns the accent colour once it is tapped.
        waitUntil { path.findViewHolderForAdapterPosition(0)?.itemView?.requireViewById<TextView>(R.id.path_text)?.currentTextColor == app.getColor(R.color.colorAccent) }
    }

    /** The job of the selection dialog's latest directory listing. */
    private fun listingJob(selection: DialogFragment) =
        CloudBackupAudioSelectedDialog::class.java.getDeclaredField("restoreJob").apply { isAccessible = true }.get(selection) as Job

    @Test
    fun goingUpWhileAFolderListsShowsTheParentOnly() {
        val selection = openRestoreOfTwoBackupsAndNotes()
        val files = selection.requireViewById<RecyclerView>(R.id.file_list)
        val path = selection.requireViewById<RecyclerView>(R.id.directory_list)
        files.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // listingJob reads the dialog's private restoreJob by reflection. Taking it right after
        // the tap gives the Notes listing's job.
        val notesListing = listingJob(dialog(controller.get(), "CloudBackupAudioSelectedDialog")!!)
        // The Notes listing is read and its rows are handed to the main thread, which has not run them yet.
        val end = System.currentTimeMillis() + 10_000
        // Unlike waitUntil, this loop never idles the main looper. A child job, or completion, is
        // taken as the sign that the listing has been read.
        while (!notesListing.isCompleted && notesListing.children.none()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
        path.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val rootListing = listingJob(dialog(controller.get(), "CloudBackupAudioSelectedDialog")!!)
        // Once both listings are done, a single idle runs all queued main-thread work. The file
        // list must still show the root's three rows, not the single Notes row.
        waitUntil { notesListing.isCompleted && rootListing.isCompleted }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, files.adapter!!.itemCount)
    }

    @Test
    fun aSeparatorOnARecycledSegmentDoesNotNavigate() {
        val selection = openRestoreOfTwoBackupsAndNotes()
        val files = selection.requireViewById<RecyclerView>(R.id.file_list)
        val path = selection.requireViewById<RecyclerView>(R.id.directory_list)
        files.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        waitUntil { path.adapter!!.itemCount == 3 && files.adapter!!.itemCount == 1 }
        // The path list reuses the root segment's holder for the "/" separator, as its recycler may.
        val holder = path.findViewHolderForAdapterPosition(0) as BindingAdapter.BindingViewHolder
        (path.adapter as BindingAdapter).bindViewHolder(holder, 1)
        // Clicking the holder that is now bound as the separator must leave both lists as they
        // were.
        holder.itemView.performClick()
        waitUntil { true }
        assertEquals(listOf(3, 1), listOf(path.adapter!!.itemCount, files.adapter!!.itemCount))
    }

    @Test
    fun openDialogsComeBackWhenTheScreenIsRecreated() {
        val activity = start()
        click(activity, R.id.google_account_layout)
        click(activity, R.id.cloud_restore_layout)
        click(activity, R.id.cloud_backup_layout)
        // Recreation rebuilds the activity, so both dialogs are looked up by tag on the new
        // instance.
        controller.recreate()
        waitUntil { true }
        assertTrue(dialog(controller.get(), "CloudBackupAudioSelectedDialog")!!.isAdded)
        assertTrue(dialog(controller.get(), "BackupProgressDialog")!!.isAdded)
    }

    @Test
    fun restorePromptRestoresTheOnlyBackup() {
        val activity = start("a.amr")
        runBlocking { BackupManager.getInstance(app).backupAll({ _, _, _ -> }, {}) }
        File(recordings, "a.amr").delete()
        click(activity, R.id.google_account_layout)
        // A backup exists, so signing in raises the common dialog, and confirming it starts
        // restoring that one backup.
        confirmCommonDialog()
        waitUntil { File(recordings, "a.amr").exists() && positiveText(activity) == app.getString(R.string.ok) }
        assertEquals(app.getString(R.string.cloud_restore), dialog(activity, "BackupProgressDialog")!!.requireView()
            .requireViewById<TextView>(R.id.tv_progress_title).text.toString())
    }

    @Test
    fun autoBackupWhileUnpaidOpensTheVipScreenAndStaysUnpaid() {
        val activity = start()
        click(activity, R.id.cloud_auto_backup_layout)
        // Without VIP, the auto-backup row opens the billing screen instead of turning the switch
        // on.
        val vipIntent: Intent = shadowOf(app).nextStartedActivity
        assertEquals(KuxunVipBillingActivity::class.java.name, vipIntent.component!!.className)
        assertFalse(activity.requireViewById<CompoundButton>(R.id.cloud_auto_backup_switch).isChecked)
    }

    @Test
    fun autoBackupCopiesOnlyNewRecordingsAndTurningItOffForgetsThem() {
        val activity = start("a.amr", "b.amr")
        // Only a.amr gets a backup up front, which leaves auto backup just b.amr to copy.
        runBlocking { BackupManager.getInstance(app).backup(listOf(File(recordings, "a.amr")), { _, _, _ -> }, {}) }
        VipUtils.setVip(true)
        click(activity, R.id.google_account_layout)
        // A backup already exists, so signing in raises the common dialog. It is dismissed here
        // instead of confirmed.
        commonDialog().dismiss()
        click(activity, R.id.cloud_auto_backup_layout)
        waitUntil { successRows().size == 2 }
        val drive = AppDatabase.getInstance(app)
        // There are two folders: the earlier one with a.amr and a new one holding only b.amr.
        assertEquals(listOf(listOf("a.amr"), listOf("b.amr")), drive.backupFolders().map { f -> drive.getFiles(f)!!.map { it.name } })
        assertTrue(CloudBackupManager.getInstance(app).isAutoBackupEnabled())
        click(activity, R.id.cloud_auto_backup_layout)
        confirmCommonDialog()
        // Once confirmed, turning auto backup off empties the success table.
        waitUntil { successRows().isEmpty() }
        assertFalse(CloudBackupManager.getInstance(app).isAutoBackupEnabled())
    }
}
