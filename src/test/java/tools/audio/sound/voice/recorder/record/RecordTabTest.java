/*
 * Tests MainActivity's Record tab against one RecorderService built by the test. The app's
 * bindService hands that service back, so the activity and the test share its RecorderManager and
 * the static recordState. SystemPump lets time pass so recording, service intents and loopers move
 * on. Tests record, then save or discard, and check the file's bytes, store rows, media table,
 * list and cached segments.
 */
package tools.audio.sound.voice.recorder.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.util.AudioDurationReader;
import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.dialog.SaveRecordDialog;
import cn.fenvaro.soundrecorder.recordermanger.RecorderManager;
import cn.fenvaro.soundrecorder.recordermanger.RecorderService;
import database.CategoryFileStore;
import database.RecordStore;
import entity.CategoryFileEntry;
import entity.RecordEntity;
import recorder.list.AudioFile;
import tools.audio.sound.voice.recorder.R;
import tools.audio.sound.voice.recorder.device.MediaStoreTable;

/** The Record tab from MainActivity, with the bound RecorderService and its RecorderManager. */
@RunWith(RobolectricTestRunner.class)
public class RecordTabTest {
    private Application app;
    private RecorderService service;
    private SystemPump system;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // recordState is static, so it is reset before every test. The tests read 0 when idle and
        // 1 while recording. They read 2 when paused, which opening the save dialog also leaves it
        // in.
        RecorderService.recordState = 0;
        service = Robolectric.buildService(RecorderService.class).create().get();
        system = new SystemPump(app, service);
        SystemPump.emptyRecordingsFolder();
        // bindService for RecorderService returns this service's binder, so the activity drives
        // the same instance the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RecorderService.class), service.onBind(new Intent()));
        // Only the read permission is granted up front. RECORD_AUDIO is held back so the first
        // test can see it requested.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        system.pump(50);
    }

    @Test
    public void recordPauseMarkResumeAndSaveWritesTheFileAndItsRow() throws Exception {
        click(R.id.iv_record);
        // Without RECORD_AUDIO, the press only requests the permission and recording does not
        // start.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, RecorderService.recordState);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        click(R.id.iv_record);
        assertEquals(1, RecorderService.recordState);
        system.pump(1100);
        TextView time = activity.findViewById(R.id.tv_record_time);
        // The timer updates after the pump, so the wait holds until it leaves 00:00:00.
        system.waitFor(() -> !time.getText().toString().equals("00:00:00"));
        click(R.id.iv_mark);
        // Pausing and resuming here makes a second segment, and the two are joined on save.
        click(R.id.iv_record);
        assertEquals(2, RecorderService.recordState);
        click(R.id.iv_record);
        assertEquals(1, RecorderService.recordState);
        system.pump(400);
        click(R.id.iv_save);
        SaveRecordDialog dialog = (SaveRecordDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_filename)).setText("Meeting one");
        dialog.findViewById(R.id.tv_ok).performClick();

        system.waitFor(() -> RecordStore.getInstance(app).getAll().size() == 1);
        File saved = new File(RecorderManager.soundRecorderDir, "Meeting one.amr");
        RecordEntity row = RecordStore.getInstance(app).getAll().get(0);
        assertEquals(saved.getPath(), row.getPath());
        assertTrue(row.getMarkData(), row.getMarkData().matches("Mark_1,[1-9]\\d*;"));
        assertFalse(row.getStorageVolume().isEmpty());
        // Two segments joined: one AMR header, then whole frames of both.
        byte[] bytes = Files.readAllBytes(saved.toPath());
        // ISO-8859-1 maps each byte to one char, so splitting on the header with limit -1 counts
        // its occurrences, which must be exactly one.
        assertEquals(1, new String(bytes, "ISO-8859-1").split("#!AMR\n", -1).length - 1);
        // After the 6-byte header the rest must be whole 32-byte frames. For example, 75 frames
        // make a 2406-byte file.
        assertEquals(0, (bytes.length - 6) % 32);
        // The lower bound sits under the 1100 and 400 ms pumped while recording, which leaves room
        // for slack.
        assertTrue(AudioDurationReader.readDuration(saved.getPath()) >= 1400);
        assertEquals(0, RecorderService.recordState);
        // The cached segments are removed once saving completes. The list must then show the one
        // new file.
        system.waitFor(() -> segments().length == 0);
        ListView files = activity.findViewById(R.id.file_path_list);
        system.waitFor(() -> files.getAdapter().getCount() == 1);
        assertEquals("Meeting one.amr", ((AudioFile) files.getAdapter().getItem(0)).name);
    }

    @Test
    public void saveIntoANewCategoryWritesTheCategoryRow() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.iv_record);
        system.pump(300);
        click(R.id.iv_save);
        SaveRecordDialog dialog = (SaveRecordDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_filename)).setText("Meeting two");
        // The path is category popup, then add-category dialog, then the new name. The save dialog
        // must stay open with Work selected.
        dialog.findViewById(R.id.rl_category).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_add_category).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_input)).setText("Work");
        add.findViewById(R.id.dialog_edit_name_tv_ok).performClick();
        system.pump(300);
        assertTrue(dialog.isShowing());
        assertEquals("Work", ((TextView) dialog.findViewById(R.id.tv_category)).getText().toString());
        dialog.findViewById(R.id.tv_ok).performClick();

        File saved = new File(RecorderManager.soundRecorderDir, "Meeting two.amr");
        system.waitFor(() -> RecordStore.getInstance(app).getAll().size() == 1);
        // The file must be larger than the 6-byte header, so some audio was written.
        assertTrue(saved.length() > 6);
        CategoryFileEntry entry = CategoryFileStore.getInstance(app).getAll().get(0);
        assertEquals("Work", entry.getCategory());
        assertEquals(saved.getPath(), entry.getFilePath());
    }

    @Test
    public void saveRefusesAnEmptyOrExistingName() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Taken.amr is created empty beforehand so that name is already in use.
        new File(RecorderManager.soundRecorderDir).mkdirs();
        new File(RecorderManager.soundRecorderDir, "Taken.amr").createNewFile();
        click(R.id.iv_record);
        system.pump(100);
        click(R.id.iv_save);
        SaveRecordDialog dialog = (SaveRecordDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.et_filename);

        // A blank name keeps the dialog open. A taken name also shows fail_to_rename. The folder
        // still holds only Taken.amr, and recording stays paused at 2.
        name.setText("   ");
        dialog.findViewById(R.id.tv_ok).performClick();
        system.pump(300);
        assertTrue(dialog.isShowing());
        name.setText("Taken");
        dialog.findViewById(R.id.tv_ok).performClick();
        system.pump(300);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.fail_to_rename), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new File(RecorderManager.soundRecorderDir).list().length);
        assertEquals(2, RecorderService.recordState);
    }

    @Test
    public void savingUnderANameAlreadyExportedLeavesOneMediaRow() {
        // MediaStoreTable is registered under MediaStore.AUTHORITY so the test can count media
        // rows for a file name.
        MediaStoreTable store = Robolectric.setupContentProvider(MediaStoreTable.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The same name is saved twice in this loop, and count must end at one.
        for (int saves = 1; saves <= 2; saves++) {
            // The first recording is gone from the app's folder; its exported copy stays listed.
            new File(RecorderManager.soundRecorderDir, "Meeting three.amr").delete();
            click(R.id.iv_record);
            system.pump(300);
            click(R.id.iv_save);
            SaveRecordDialog dialog = (SaveRecordDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.et_filename)).setText("Meeting three");
            dialog.findViewById(R.id.tv_ok).performClick();
            // The segments go once the save, its media row included, is done.
            system.waitFor(() -> segments().length == 0);
        }
        assertEquals(1, store.count("Meeting three.amr"));
    }

    @Test
    public void discardDropsEverySegmentAndSavesNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.iv_record);
        system.pump(100);
        // Pausing and resuming leaves two segments to drop.
        click(R.id.iv_record);
        click(R.id.iv_record);
        system.pump(100);
        click(R.id.iv_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        system.waitFor(() -> segments().length == 0);
        assertEquals(0, RecorderService.recordState);
        String[] saved = new File(RecorderManager.soundRecorderDir).list();
        // list gives null if the folder was never created.
        assertTrue(saved == null || saved.length == 0);
        assertTrue(RecordStore.getInstance(app).getAll().isEmpty());
    }

    private File[] segments() {
        // listFiles gives null when the folder is missing. That case becomes an empty array so
        // callers can read length.
        File[] files = new File(app.getCacheDir(), "segments").listFiles();
        return files == null ? new File[0] : files;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Every press is followed by 320 ms of pumping, so what it started runs before the next
        // step.
        system.pump(320);
    }

    /** Lets real time pass while the system's part runs: started-service intents reach the service, loopers advance. */
}
