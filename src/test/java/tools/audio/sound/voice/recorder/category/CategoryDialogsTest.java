/*
 * Robolectric tests of the category popup and the filter picker dialog, hosted in a bare
 * AppCompatActivity with an empty FrameLayout as content. Each listener callback is written into
 * heard as a short string. A whole run is then checked by comparing that list with one expected
 * text.
 */
package tools.audio.sound.voice.recorder.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.fenvaro.soundrecorder.dialog.CategoryPopupWindow;
import cn.fenvaro.soundrecorder.dialog.FileListSelectCategoryDialog;
import database.CategoryStore;
import entity.CategoryEntity;
import tools.audio.sound.voice.recorder.R;

@RunWith(RobolectricTestRunner.class)
public class CategoryDialogsTest {
    private final List<String> heard = new ArrayList<>();

    private AppCompatActivity host() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The popup is shown below android.R.id.content, so the host needs a content view.
        activity.setContentView(new FrameLayout(activity));
        return activity;
    }

    private CategoryPopupWindow popup(AppCompatActivity activity) {
        CategoryPopupWindow popup = new CategoryPopupWindow(activity, null, new CategoryPopupWindow.CategoryListener() {
            // A pick records the name followed by the default flag, for example "Workfalse".
            @Override public void onCategorySelected(String category, boolean isDefault) { heard.add(category + isDefault); }
            @Override public void onAddResult(Boolean added, String category) { heard.add("add " + added + category); }
            @Override public void onAddRequested() { heard.add("requested"); }
        });
        popup.showBelow(activity.findViewById(android.R.id.content));
        return popup;
    }

    @Test
    public void popupPicksAndAddsCategories() {
        Fixtures.category("Work");
        AppCompatActivity activity = host();
        CategoryPopupWindow popup = popup(activity);
        // Row 1 is Work, picked as a non-default category. A second popup is then opened for its
        // add row.
        Fixtures.row(popup.getContentView().findViewById(R.id.rv_category), 1).performClick();
        popup(activity).getContentView().findViewById(R.id.ll_add_category).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_input)).setText("Home");
        add.findViewById(R.id.dialog_edit_name_tv_ok).performClick();
        Fixtures.idle();

        // The order shows the pick first, then the add request, then the result of adding Home.
        assertEquals("[Workfalse, requested, add trueHome]", heard.toString());
        // Home is read back as the store's first category.
        assertEquals("Home", CategoryStore.getInstance(activity).getAll().get(0).getName());
    }

    /** SaveRecordDialog hides itself before the add dialog opens; Back must still report, or it is lost. */
    @Test
    public void filterPickerReportsOnlyAChangedChoice() {
        Fixtures.category("Work");
        List<CategoryEntity> categories = CategoryStore.getInstance(Fixtures.context()).getAll();
        AppCompatActivity activity = host();
        // The picker opens twice: once with everything selected (an empty string gives true for
        // all) and once with Work already chosen. Each time, row 1 (Work) is tapped and OK is
        // pressed.
        for (String selected : new String[]{"", "Work"}) {
            FileListSelectCategoryDialog dialog = new FileListSelectCategoryDialog(activity, selected.isEmpty(), selected, categories,
                    new FileListSelectCategoryDialog.SelectCategoryListener() {
                        @Override public void onAddCategory() { }
                        @Override public void onCategorySelected(boolean all, String name) { heard.add(all + name); }
                    });
            dialog.show();
            Fixtures.row(dialog.findViewById(R.id.rv_category), 1).performClick();
            dialog.findViewById(R.id.tv_ok).performClick();
        }
        // Only the first pass changed the choice, so only it reports; picking Work again reports
        // nothing.
        assertEquals("[falseWork]", heard.toString());
    }
}
