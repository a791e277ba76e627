/*
 * Robolectric tests of the category screen: adding, refusing, renaming, deleting, reordering and
 * opening categories. Results are checked against CategoryStore, CategoryFileStore, toasts and the
 * list rows. Data is seeded with Fixtures before start builds the activity, so the first listing
 * shows it. typeInAddDialog drives the shared name dialog, either opening it from a view or
 * reusing the one already shown.
 */
package tools.audio.sound.voice.recorder.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import adapter.CategoryListAdapter;
import cn.fenvaro.soundrecorder.activity.CategoryActivity;
import cn.fenvaro.soundrecorder.activity.CategoryFileActivity;
import database.CategoryFileStore;
import database.CategoryStore;
import helper.CategoryTouchCallback;
import tools.audio.sound.voice.recorder.R;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

    private CategoryActivity start() {
        return Robolectric.buildActivity(CategoryActivity.class).setup().get();
    }

    private Dialog typeInAddDialog(CategoryActivity activity, int opener, String name) {
        // An opener of 0 skips the click and types into whichever dialog is latest. That can be
        // one still open after a refused name, or one opened by a rename icon.
        if (opener != 0) activity.findViewById(opener).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(name);
        dialog.findViewById(R.id.dialog_edit_name_tv_ok).performClick();
        Fixtures.idle();
        return dialog;
    }

    @Test
    public void addsCategoryAndIgnoresBlankName() {
        CategoryActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.category_ll_empty).getVisibility());

        // A blank name is refused and the dialog stays open, so the next call reuses it with
        // opener 0.
        Dialog dialog = typeInAddDialog(activity, R.id.category_ll_new_category, "   ");
        assertTrue(dialog.isShowing());
        typeInAddDialog(activity, 0, " Work ");

        // Surrounding spaces are trimmed before the name is saved.
        assertEquals("Work", CategoryStore.getInstance(activity).getAll().get(0).getName());
        assertEquals(View.GONE, activity.findViewById(R.id.category_ll_empty).getVisibility());
        assertEquals("Work", Fixtures.rowText(activity.findViewById(R.id.category_recycler_view), 0, R.id.tv_category_name));
    }

    @Test
    public void repeatedNameIsRefused() {
        Fixtures.category("Work");
        CategoryActivity activity = start();
        // "Work " trims to the existing name. So the dialog stays open, a repeat toast shows and
        // the store still holds one entry.
        Dialog dialog = typeInAddDialog(activity, R.id.category_ll_new_category, "Work ");

        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.category_name_repeat), ShadowToast.getTextOfLatestToast());
        assertEquals(1, CategoryStore.getInstance(activity).getAll().size());
    }

    @Test
    public void rowsShowRecordingCountPerCategory() {
        Fixtures.category("Work");
        Fixtures.category("Home");
        Fixtures.entry("Work", "/a.amr");
        Fixtures.entry("Work", "/b.amr");
        RecyclerView list = start().findViewById(R.id.category_recycler_view);

        assertEquals("Work", Fixtures.rowText(list, 0, R.id.tv_category_name));
        // Counts come from the entries filed under each category: two for Work and none for Home.
        assertEquals("2", Fixtures.rowText(list, 0, R.id.tv_category_count));
        assertEquals("0", Fixtures.rowText(list, 1, R.id.tv_category_count));
    }

    @Test
    public void renameMovesTheEntriesAlong() {
        Fixtures.category("Work");
        Fixtures.entry("Work", "/a.amr");
        CategoryActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.category_recycler_view);
        Fixtures.row(list, 0).findViewById(R.id.iv_category_rename).performClick();
        // The rename icon opens the same name dialog, which is reused here with opener 0.
        typeInAddDialog(activity, 0, "Office");

        assertEquals("Office", CategoryStore.getInstance(activity).getAll().get(0).getName());
        // Renaming also rewrites the category name on its file entries.
        assertEquals("Office", CategoryFileStore.getInstance(activity).getAll().get(0).getCategory());
        assertEquals("Office", Fixtures.rowText(list, 0, R.id.tv_category_name));
    }

    @Test
    public void deleteDropsEntriesButKeepsRecordings() throws Exception {
        Fixtures.category("Work");
        File file = Fixtures.recording("a.amr", 0);
        Fixtures.entry("Work", file.getPath());
        CategoryActivity activity = start();
        Fixtures.row(activity.findViewById(R.id.category_recycler_view), 0).findViewById(R.id.iv_category_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The delete dialog's description line is visible for this category, which has an entry.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_delete_category_tv_des).getVisibility());
        dialog.findViewById(R.id.dialog_delete_category_tv_ok).performClick();

        assertTrue(CategoryStore.getInstance(activity).getAll().isEmpty());
        assertTrue(CategoryFileStore.getInstance(activity).getAll().isEmpty());
        // Deleting the category removes its entries but leaves the audio file on disk.
        assertTrue(file.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.category_ll_empty).getVisibility());
        assertEquals(activity.getString(R.string.category_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dragMovesARow() {
        Fixtures.category("Work");
        Fixtures.category("Home");
        RecyclerView list = start().findViewById(R.id.category_recycler_view);
        Fixtures.row(list, 1);
        CategoryTouchCallback callback = new CategoryTouchCallback((CategoryListAdapter) list.getAdapter());
        // Calls onMove directly, as a drag of row 0 onto row 1 would, on a new callback built over
        // the list's adapter.
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));

        assertEquals("Home", Fixtures.rowText(list, 0, R.id.tv_category_name));
        assertEquals("Work", Fixtures.rowText(list, 1, R.id.tv_category_name));
    }

    @Test
    public void tapOpensTheCategoryScreen() {
        Fixtures.category("Work");
        CategoryActivity activity = start();
        Fixtures.row(activity.findViewById(R.id.category_recycler_view), 0).performClick();

        // The category screen must be started for a result, carrying the name in the "category"
        // extra.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CategoryFileActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("Work", started.intent.getStringExtra("category"));
        assertEquals(568, started.requestCode);
    }
}
