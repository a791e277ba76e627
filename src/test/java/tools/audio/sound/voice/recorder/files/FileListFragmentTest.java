/*
 * Drives MainActivity's file list end to end under Robolectric. Each test starts from three
 * recordings on disk (one.amr 1 s, two.amr 2 s, three.wav 3 s) and opens the activity with
 * RecorderService bound. It then acts through the list's rows, their action sheets and the
 * toolbar. open must run before the row helpers, since it fills controller, activity, fragment and
 * list. row lays the ListView out so its rows exist as children, and sheet reaches an action
 * through a row's more button. Background list loads and file work are awaited with waitUntil, and
 * close destroys the activity after each test.
 */
package tools.audio.sound.voice.recorder.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tools.audio.sound.voice.recorder.files.AudioFixtures.amr;
import static tools.audio.sound.voice.recorder.files.AudioFixtures.waitUntil;
import static tools.audio.sound.voice.recorder.files.AudioFixtures.wav;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.fragment.FileListFragment;
import cn.fenvaro.soundrecorder.recordermanger.RecorderManager;
import cn.fenvaro.soundrecorder.recordermanger.RecorderService;

import database.CategoryFileStore;
import database.CategoryStore;

import entity.CategoryEntity;
import entity.CategoryFileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import recorder.list.AudioFile;
import tools.audio.sound.voice.recorder.cutter.MediaStoreRow;
import tools.audio.sound.voice.recorder.device.MediaStoreTable;
import tools.audio.sound.voice.recorder.R;

@RunWith(RobolectricTestRunner.class)
public class FileListFragmentTest {
    /**
     * Static folders from RecorderManager; emptyRecorderFolders points storage back at them before
     * each test.
     */
    private final String recordings = RecorderManager.soundRecorderDir;
    private final String bin = RecorderManager.recycleBinDir;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FileListFragment fragment;
    private ListView list;

    @Before
    public void threeRecordings() throws Exception {
        // Must come before the files are written, since it empties both folders.
        AudioFixtures.emptyRecorderFolders();
        amr(recordings, "one.amr", 1000);
        amr(recordings, "two.amr", 2000);
        wav(recordings, "three.wav", 3000);
    }

    /** A live MainActivity would be recreated by a later test's theme change. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private void open(int expectedCount) throws Exception {
        RecorderService service = Robolectric.setupService(RecorderService.class);
        // Hands this service's binder to the activity's bindService for RecorderService.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), RecorderService.class), service.onBind(new Intent()));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Picks the FileListFragment among the attached fragments; if there are several, the last
        // one wins.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FileListFragment) fragment = (FileListFragment) f;
        }
        // The view and the adapter each appear only after background work, so each is polled; the
        // adapter wait ends when the row count reaches expectedCount.
        waitUntil(() -> fragment.getView() != null);
        list = fragment.getView().findViewById(R.id.file_path_list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == expectedCount);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // fileList is read in its current order, so the result reflects sorting, search and
        // category filters.
        for (AudioFile f : fragment.fileList) names.add(f.name);
        return names;
    }

    private View row(String name) {
        // A ListView creates no child rows until it is measured and laid out. A 1080 x 1920 pass
        // fits the three rows, so the child index equals the list position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Gives null when name is not listed, because indexOf returns -1.
        return list.getChildAt(names().indexOf(name));
    }

    private void select(String first, String second) {
        int p1 = names().indexOf(first);
        // A long press on the first row and then a click on the second leaves both selected for
        // the toolbar actions.
        list.getOnItemLongClickListener().onItemLongClick(list, row(first), p1, p1);
        int p2 = names().indexOf(second);
        list.performItemClick(row(second), p2, p2);
    }

    private Dialog sheet(String name, int action) {
        row(name).findViewById(R.id.iv_more).performClick();
        // The latest dialog is the sheet the more button opened, and the action is clicked inside
        // it.
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        // Read again after the click: this is the dialog the action opened, or the sheet itself
        // when it opened none.
        return ShadowDialog.getLatestDialog();
    }

    private void rename(String name, String newName) {
        Dialog dialog = sheet(name, R.id.ll_rename);
        ((EditText) dialog.findViewById(R.id.et_input)).setText(newName);
        // The name was typed without an extension; the tests expect the file's extension to be
        // kept.
        dialog.findViewById(R.id.dialog_edit_name_tv_ok).performClick();
    }

    private void addToCategory(String name, String category) {
        CategoryFileEntry entry = new CategoryFileEntry();
        entry.setCategory(category);
        // Uses the absolute path of the recording's file, the form the rename test expects back.
        entry.setPath(new File(recordings, name).getAbsolutePath());
        CategoryFileStore.getInstance(RuntimeEnvironment.getApplication()).insert(entry);
    }

    @Test
    public void listsRecordingsWithNameDurationAndCount() throws Exception {
        open(3);
        assertEquals(3, names().size());
        assertTrue(names().containsAll(List.of("one.amr", "two.amr", "three.wav")));
        // three.wav is 3000 ms, shown as minutes and seconds.
        assertEquals("00:03", ((TextView) row("three.wav").findViewById(R.id.tv_duration)).getText().toString());
        // The count label uses the recording_num format with the number of rows.
        assertEquals(activity.getString(R.string.recording_num, 3),
                ((TextView) fragment.getView().findViewById(R.id.tv_record_num)).getText().toString());
    }

    @Test
    public void searchFiltersByNameAndAnEmptyFieldListsAll() throws Exception {
        open(3);
        EditText search = activity.findViewById(R.id.toolbar_et_search);
        // Filtering runs after the text changes, so the list is polled until only two.amr is left.
        search.setText("two");
        waitUntil(() -> names().equals(List.of("two.amr")));
        // Clearing the field brings back all three.
        search.setText("");
        waitUntil(() -> names().size() == 3);
    }

    @Test
    public void sortByNameIsKeptAcrossRestart() throws Exception {
        open(3);
        // Opens the sort dialog through the activity's menu listener, with no real menu shown.
        activity.menuItemClickListener.onMenuItemClick(new RoboMenuItem(R.id.ml_menu_sort));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rb_filename).performClick();
        dialog.findViewById(R.id.rb_ascend).performClick();
        dialog.findViewById(R.id.tv_ok).performClick();
        // File name ascending gives one.amr, three.wav, two.amr.
        assertEquals(List.of("one.amr", "three.wav", "two.amr"), names());

        // Destroys the first activity before a new one is built; close destroys the second.
        controller.pause().stop().destroy();
        open(3);
        // The choice is stored under sort_mode as name and applied to the new list.
        assertEquals("name", PreferenceManager.getDefaultSharedPreferences(activity).getString("sort_mode", ""));
        assertEquals(List.of("one.amr", "three.wav", "two.amr"), names());
    }

    @Test
    public void multiSelectDeleteMovesTheFilesToTheRecycleBin() throws Exception {
        open(3);
        // Width of the line holding the size, taken before selection; selecting must not change
        // it.
        int lineWidth = ((View) row("one.amr").findViewById(R.id.tv_file_size).getParent()).getWidth();
        select("one.amr", "two.amr");
        assertEquals(lineWidth, ((View) row("one.amr").findViewById(R.id.tv_file_size).getParent()).getWidth());
        fragment.getView().findViewById(R.id.file_list_iv_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The move-to-recycle-bin box is checked by default, so deleting moves the files instead
        // of erasing them.
        assertTrue(((android.widget.CheckBox) dialog.findViewById(R.id.dialog_delete_cb_move)).isChecked());
        dialog.findViewById(R.id.dialog_delete_tv_delete).performClick();

        // The move happens off the main thread, so the list is polled until only three.wav
        // remains.
        waitUntil(() -> names().equals(List.of("three.wav")));
        // Both selected files now sit in the bin under their own names and are gone from the
        // recordings folder.
        assertTrue(new File(bin, "one.amr").exists() && new File(bin, "two.amr").exists());
        assertFalse(new File(recordings, "one.amr").exists());
        assertEquals(activity.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSelectionSendsContentUris() throws Exception {
        open(3);
        select("one.amr", "three.wav");
        fragment.getView().findViewById(R.id.file_list_iv_share).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        // There is one stream uri per selected file, each a content uri, not a file path.
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("content", uris.get(0).getScheme());
    }

    @Test
    public void renameRefusesInvalidCharactersAndRenamesTheFile() throws Exception {
        open(3);
        // A slash is refused with the save_error toast, and the file keeps its name.
        rename("one.amr", "a/b");
        assertEquals(activity.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(recordings, "one.amr").exists());

        rename("one.amr", "Alpha");
        // Renaming runs in the background, and the .amr extension is added back to Alpha.
        waitUntil(() -> names().contains("Alpha.amr"));
        assertTrue(new File(recordings, "Alpha.amr").exists());
        assertFalse(new File(recordings, "one.amr").exists());
    }

    @Test
    public void detailsShowTheDuration() throws Exception {
        open(3);
        // The details dialog shows the name, and two.amr's 2000 ms as 00:02.
        Dialog dialog = sheet("two.amr", R.id.ll_detail);
        assertEquals("two.amr", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("00:02", ((TextView) dialog.findViewById(R.id.tv_duration)).getText().toString());
    }

    @Test
    public void renameKeepsTheCategoryEntry() throws Exception {
        open(3);
        // The entry is stored before the rename, under the old absolute path.
        addToCategory("two.amr", "Work");
        rename("two.amr", "Beta");
        waitUntil(() -> names().contains("Beta.amr"));
        // After the rename, the only entry points at Beta.amr's absolute path.
        assertEquals(new File(recordings, "Beta.amr").getAbsolutePath(),
                CategoryFileStore.getInstance(activity).getAll().get(0).getPath());
    }

    @Test
    public void categoryFilterListsOnlyThatCategorysFiles() throws Exception {
        // The category exists before open, so the category dialog lists it.
        CategoryEntity work = new CategoryEntity();
        work.setName("Work");
        CategoryStore.getInstance(RuntimeEnvironment.getApplication()).insert(work);
        addToCategory("two.amr", "Work");
        open(3);
        fragment.getView().findViewById(R.id.ll_category).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView categories = dialog.findViewById(R.id.rv_category);
        // A RecyclerView binds no view holders until it is laid out, so the dialog's list is
        // measured and laid out by hand.
        categories.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        categories.layout(0, 0, 1080, 1920);
        // The item at position 1 is clicked; the test expects that to select Work.
        categories.findViewHolderForAdapterPosition(1).itemView.performClick();
        dialog.findViewById(R.id.tv_ok).performClick();

        // Only the file in Work remains, and the header shows the category's name.
        waitUntil(() -> names().equals(List.of("two.amr")));
        assertEquals("Work", ((TextView) fragment.getView().findViewById(R.id.tv_category)).getText().toString());
    }

    @Test
    public void ringtoneIsSetWhenTheWriteSettingsScreenReturnsToTheActivity() throws Exception {
        // Audio read access is granted and a provider is registered under the MediaStore authority
        // before the activity opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreRow());
        open(3);
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // WRITE_SETTINGS is refused at first, so the tap must start the settings screen for a
        // result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        long length = new File(recordings, "two.amr").length();
        sheet("two.amr", R.id.ll_set_ringtone);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The request uses code 136 with the manage-write-settings action.
        assertEquals(136, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Allowing the op and returning the result must complete the pending ringtone without
        // another tap.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.set_ringtone_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);
        // The recording file keeps its length.
        assertEquals(length, new File(recordings, "two.amr").length());
    }

    @Test
    public void storageGrantDuringRingtoneSetsItWhenWriteSettingsIsHeld() throws Exception {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreRow());
        // Audio read access is denied when the activity opens, while write settings is already
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        open(3);
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        sheet("two.amr", R.id.ll_set_ringtone);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // The permission result arrives for request 102 with 0, PackageManager.PERMISSION_GRANTED,
        // and must complete the pending ringtone.
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.READ_MEDIA_AUDIO}, new int[]{0});
        assertEquals(activity.getString(R.string.set_ringtone_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void changeVoiceTwiceLeavesOneMusicLibraryRow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // The table provider serves the MediaStore authority, so exported rows can be counted.
        MediaStoreTable store = Robolectric.setupContentProvider(MediaStoreTable.class, MediaStore.AUTHORITY);
        // With the voice changer installed, Change voice exports the recording to the music library;
        // the store places no file in Music/sound_recorder3, so the second tap exports it again.
        ComponentName changer = new ComponentName("voicechanger.voiceeffects.voicetooner", "voicechanger.Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The changer component is made resolvable as a launcher activity, so the Change voice
        // action finds it.
        packages.addActivityIfNotPresent(changer);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(changer, launcher);
        open(3);
        sheet("two.amr", R.id.ll_change_voice);
        sheet("two.amr", R.id.ll_change_voice);
        // The second export must not leave a second row with the same display name.
        assertEquals(1, store.count("two.amr"));
    }

    @Test
    public void ringtoneSetTwiceLeavesOneMediaStoreRow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // The table provider serves the MediaStore authority, so the rows from both sets can be
        // counted.
        MediaStoreTable store = Robolectric.setupContentProvider(MediaStoreTable.class, MediaStore.AUTHORITY);
        open(3);
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        sheet("two.amr", R.id.ll_set_ringtone);
        // The ringtone is set a second time on the same file.
        sheet("two.amr", R.id.ll_set_ringtone);
        assertEquals(activity.getString(R.string.set_ringtone_successful), ShadowToast.getTextOfLatestToast());
        // There is still one row named two.amr after both sets.
        assertEquals(1, store.count("two.amr"));
    }

    @Test
    public void shareThatNoAppTakesShowsTheFailToast() throws Exception {
        open(3);
        // With activity checking on, starting an intent that no activity resolves throws, as it
        // does on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        sheet("two.amr", R.id.ll_share);
        // That failure is reported with the fail toast.
        assertEquals(activity.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
    }
}
