/*
 * Robolectric tests that drive the category recordings screen through its real views and dialogs,
 * and check what it lists and what it writes to the category store. Each test calls start(), which
 * fills the stores and the recordings folder through Fixtures and opens the screen on the Work
 * category. names() and categoryOf() then read back the file names shown and the stored category
 * of a file. Dialogs are reached through ShadowDialog.getLatestDialog(), so each click must come
 * after the dialog it targets has opened. close() must run after every test.
 */
package tools.audio.sound.voice.recorder.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import cn.fenvaro.soundrecorder.activity.CategoryFileActivity;
import database.CategoryFileStore;
import entity.CategoryFileEntry;
import tools.audio.sound.voice.recorder.R;

@RunWith(RobolectricTestRunner.class)
public class CategoryFileActivityTest {
    /**
     * Set by start(), and still null in a test that never opens the screen, which is why close()
     * checks it.
     */
    private ActivityController<CategoryFileActivity> controller;

    /** A night mode change recreates every activity still open, so each test closes its own. */
    @After
    public void close() {
        // Walks a still-open screen down through pause, stop and destroy in lifecycle order; a
        // screen already destroyed is left alone.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        // The night mode is a process-wide default, so a test that changes it would carry the
        // change into the next test; this puts dark back.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }

    /** Work holds c, a, b (entry order), newest to oldest b, c, a; Home holds d; a Work entry has no file. */
    private CategoryFileActivity start() throws Exception {
        // Categories are created before any entry, and entries refer to their category by name.
        Fixtures.category("Work");
        Fixtures.category("Home");
        // Ages of 20, 30 and 10 minutes give the newest-to-oldest order b (10), c (20), a (30),
        // which differs from the entry order c, a, b.
        Fixtures.entry("Work", Fixtures.recording("c.amr", 20).getPath());
        Fixtures.entry("Work", Fixtures.recording("a.amr", 30).getPath());
        // Only a path is stored and no file is written, so the screen must leave this entry out of
        // its list.
        Fixtures.entry("Work", new File(Fixtures.context().getExternalFilesDir("sound_recorder"), "gone.amr").getPath());
        Fixtures.entry("Work", Fixtures.recording("b.amr", 10).getPath());
        Fixtures.entry("Home", Fixtures.recording("d.amr", 0).getPath());
        // The "category" extra selects whose entries are shown, so d.amr in Home must not appear.
        Intent intent = new Intent(Fixtures.context(), CategoryFileActivity.class).putExtra("category", "Work");
        // setup() runs create, start, resume and visible, so the list is bound by the time start()
        // returns.
        controller = Robolectric.buildActivity(CategoryFileActivity.class, intent).setup();
        return controller.get();
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.category_file_recycler_view);
    }

    private static String names(Activity activity) {
        RecyclerView list = list(activity);
        // Idles first so work that a load, sort or search posted to the main looper has reached
        // the adapter before its count is read.
        Fixtures.idle();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows are read by adapter position, so the result follows adapter order; an empty
            // list gives an empty string after trim.
            names.append(Fixtures.rowText(list, i, R.id.tv_filename)).append(' ');
        }
        return names.toString().trim();
    }

    private static String categoryOf(String name) {
        // Reads every entry in the store, not only the shown ones, so a recording moved out of
        // Work is still found.
        for (CategoryFileEntry e : CategoryFileStore.getInstance(Fixtures.context()).getAll()) {
            // Matching "/" plus the name stops a.amr from matching a longer name that ends the
            // same way. The first match wins, and no match returns null.
            if (e.getPath().endsWith("/" + name)) return e.getCategory();
        }
        return null;
    }

    @Test
    public void listsTheCategoryRecordingsThatExist() throws Exception {
        // gone.amr has a Work entry but no file, and d.amr is in Home, so only the three Work
        // files show, in entry order.
        assertEquals("c.amr a.amr b.amr", names(start()));
    }

    @Test
    public void sortByNameUsesTheNewMode() throws Exception {
        CategoryFileActivity activity = start();
        activity.findViewById(R.id.category_file_iv_sort).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rb_filename).performClick();
        dialog.findViewById(R.id.rb_ascend).performClick();
        dialog.findViewById(R.id.tv_ok).performClick();

        // Sorting by name, ascending, gives a, b, c, whatever the entry or time order.
        assertEquals("a.amr b.amr c.amr", names(activity));
    }

    @Test
    public void batchCategoryMovesTheSelectedRecordingAfterSort() throws Exception {
        CategoryFileActivity activity = start();
        activity.findViewById(R.id.category_file_iv_sort).performClick();
        // Only the order is changed, so the dialog keeps its default field; with ascending this
        // gives b, c, a, which is the newest-to-oldest order set up by start().
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_ascend).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertEquals("b.amr c.amr a.amr", names(activity));

        // After sorting, row 0 is b.amr. A long press selects it, so the move must take the
        // recording at that sorted position, not the one at b's entry position.
        Fixtures.row(list(activity), 0).performLongClick();
        activity.findViewById(R.id.category_file_iv_select_category).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // Row 2 of the category picker is the row the assertions below expect to be Home.
        Fixtures.row(picker.findViewById(R.id.rv_category), 2).performClick();
        picker.findViewById(R.id.tv_ok).performClick();

        assertEquals("Home", categoryOf("b.amr"));
        // c.amr sits at b's old position in entry order and must stay in Work.
        assertEquals("Work", categoryOf("c.amr"));
        // With b.amr gone, the reloaded list shows c, a.
        assertEquals("c.amr a.amr", names(activity));
    }

    @Test
    public void selectAllWhileSearchingMovesOnlyTheShownRecordings() throws Exception {
        CategoryFileActivity activity = start();
        activity.findViewById(R.id.category_file_iv_search).performClick();
        ((EditText) activity.findViewById(R.id.category_file_toolbar_et_search)).setText("b.");
        assertEquals("b.amr", names(activity));

        // The long-pressed row is the whole shown list: the first tap clears, the second selects all.
        Fixtures.row(list(activity), 0).performLongClick();
        activity.findViewById(R.id.category_file_iv_select_all).performClick();
        activity.findViewById(R.id.category_file_iv_select_all).performClick();
        activity.findViewById(R.id.category_file_iv_select_category).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        Fixtures.row(picker.findViewById(R.id.rv_category), 2).performClick();
        picker.findViewById(R.id.tv_ok).performClick();

        // b.amr, the only row shown, moves to Home; c.amr and a.amr, hidden by the search, stay in
        // Work.
        assertEquals("Home", categoryOf("b.amr"));
        assertEquals("Work", categoryOf("c.amr"));
        assertEquals("Work", categoryOf("a.amr"));
    }

    /** The manifest's theme is the dark one; the search field must take the chosen light theme's colours. */
    @Test
    public void searchFieldTakesTheChosenLightTheme() throws Exception {
        // Light chosen in the settings, which set the night mode before this screen opens.
        PreferenceManager.getDefaultSharedPreferences(Fixtures.context()).edit().putInt("theme", 2).commit();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        CategoryFileActivity activity = start();
        // Resolves the hint colour from the running activity's theme, which follows the light
        // night mode set above.
        TypedArray theme = activity.obtainStyledAttributes(new int[]{android.R.attr.textColorHint});
        int lightHint = theme.getColorStateList(0).getDefaultColor();
        theme.recycle();
        EditText search = activity.findViewById(R.id.category_file_toolbar_et_search);
        // Compared as hex so that a mismatch prints readable colours.
        assertEquals(Integer.toHexString(lightHint), Integer.toHexString(search.getCurrentHintTextColor()));
    }

    @Test
    public void playerResultReloadsTheList() throws Exception {
        CategoryFileActivity activity = start();
        // Row 1 is a.amr; clicking it starts the player for a result, which the test expects to
        // use request code 431.
        Fixtures.row(list(activity), 1).performClick();
        ShadowActivity.IntentForResult player = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(431, player.requestCode);
        // a.amr is deleted before the result arrives, so only a reload that reads the files again
        // can drop it from the list.
        new File(Fixtures.context().getExternalFilesDir("sound_recorder"), "a.amr").delete();

        shadowOf(activity).receiveResult(player.intent, Activity.RESULT_OK, null);
        assertEquals("c.amr b.amr", names(activity));
    }

    /** The media library: a new row's uri ends with its file name. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Returns the table uri with the row's display name appended, so the ringtone uri ends in
         * "a.amr" and matches the output stream registered by the test.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, values.getAsString(MediaStore.Audio.Media.DISPLAY_NAME));
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void canWriteSettings(boolean allowed) {
        // MODE_ALLOWED grants this app's WRITE_SETTINGS app-op and MODE_ERRORED refuses it.
        shadowOf(Fixtures.context().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), Fixtures.context().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void ringtoneAfterWriteSettingsGoesToTheChosenRecording() throws Exception {
        shadowOf(Fixtures.context()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Writing settings is denied at first, so setting a ringtone must first ask for that
        // right.
        canWriteSettings(false);
        // Registers MediaProvider under "media", the authority that MediaStore content uris use.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        CategoryFileActivity activity = start();
        // The new row takes the recording's bytes, as the device's media store does.
        File a = new File(Fixtures.context().getExternalFilesDir("sound_recorder"), "a.amr");
        ByteArrayOutputStream row = new ByteArrayOutputStream();
        // Bytes written to the new row's uri (the audio table for a.amr's path, plus "a.amr") are
        // collected in row.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Audio.Media.getContentUriForPath(a.getAbsolutePath()), "a.amr"), row);
        Fixtures.row(list(activity), 1).findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_set_ringtone).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // With writing denied, the screen opens the write-settings page for a result instead of
        // setting the ringtone.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Writing is allowed before the result returns, so the screen can finish the ringtone
        // request it held.
        canWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals("a.amr", RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE).getLastPathSegment());
        // a.amr holds the six header bytes that recording() writes, so row must hold six bytes
        // too.
        assertEquals(a.length(), row.size());
    }

    @Test
    public void backInAddDialogReopensThePicker() throws Exception {
        CategoryFileActivity activity = start();
        Fixtures.row(list(activity), 0).findViewById(R.id.iv_more).performClick();
        // From row 0's actions, the category item opens the picker, and the picker's add item
        // opens a second dialog over it.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_category).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.ll_add_category).performClick();
        // Back is pressed in the add dialog; idling then lets any reopening that was posted to the
        // main looper run.
        ShadowDialog.getLatestDialog().onBackPressed();
        Fixtures.idle();

        assertTrue(picker.isShowing());
    }

    @Test
    public void shareThatNoAppTakesShowsTheFailToast() throws Exception {
        CategoryFileActivity activity = start();
        // With checkActivities(true), startActivity throws ActivityNotFoundException when no
        // activity matches, and no share target exists here.
        shadowOf(Fixtures.context()).checkActivities(true);
        Fixtures.row(list(activity), 0).findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_share).performClick();
        // The failed start must end in a toast of the fail string.
        assertEquals(activity.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
    }
}
