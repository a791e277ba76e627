/*
 * Bottom-sheet dialog that assigns a category to one recording, found in records by recordName, or
 * to a batch of selectedRecords, and writes the result to CategoryFileStore. onCreate inflates the
 * layout, binds the views, then setupDialog looks up the recording's current category and builds
 * the list. The list's adapter reports each pick back through setSelection, which sets
 * selectedCategory and directMode. On OK, directMode removes the matching store entries and calls
 * onApply. Otherwise a changed selection is saved and reported through onConfirm. updateCategories
 * needs the adapter, so it works only after onCreate has run.
 */
package cn.fenvaro.soundrecorder.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import adapter.CategoryAdapter;

import cn.fenvaro.soundrecorder.view.MaxHeightRecyclerView;

import database.CategoryFileStore;

import java.util.List;

import entity.CategoryEntity;
import entity.CategoryFileEntry;

import tools.audio.sound.voice.recorder.R;

import app.util.DensityUtils;

public class FileSelectCategoryDialog extends AlertDialog implements View.OnClickListener {
    private final Context context;
    private MaxHeightRecyclerView recyclerView;
    private CategoryAdapter adapter;
    private LinearLayout addCategoryLayout;
    private TextView cancelView;
    private TextView okView;
    /**
     * Key for the single-record path: records are matched to it by exact string equality.
     */
    private final String recordName;
    /**
     * Only the first constructor sets this; with the second it stays false.
     */
    private boolean batchMode = false;
    private final CategoryDialogListener listener;
    private final List<CategoryEntity> categories;
    private final List<CategoryFileEntry> records;
    /**
     * Current pick; starts equal to originalCategory and is overwritten by every adapter callback.
     */
    private String selectedCategory;
    /**
     * Category found at setup, compared on OK so an unchanged selection writes nothing; an empty
     * string when no record has recordName.
     */
    private String originalCategory;
    /**
     * When true on OK, store entries are removed instead of saved; the second constructor seeds it
     * and each adapter pick overwrites it.
     */
    private boolean directMode;
    /**
     * Only the first constructor assigns this; with the second it stays null, but batchMode is
     * then false, so the batch helpers are never reached.
     */
    private List<CategoryFileEntry> selectedRecords;

    /**
     * Batch variant: directMode starts false until the adapter reports a pick.
     */
    public FileSelectCategoryDialog(@NonNull Context context, String recordName, boolean batchMode, List<CategoryEntity> categories, List<CategoryFileEntry> records, List<CategoryFileEntry> selectedRecords, CategoryDialogListener listener) {
        super(context);
        this.context = context;
        this.recordName = recordName;
        this.batchMode = batchMode;
        this.categories = categories;
        this.records = records;
        this.selectedRecords = selectedRecords;
        this.listener = listener;
    }

    /**
     * Single-record variant: batchMode keeps its false default.
     */
    public FileSelectCategoryDialog(@NonNull Context context, String recordName, boolean directMode, List<CategoryEntity> categories, List<CategoryFileEntry> records, CategoryDialogListener listener) {
        super(context);
        this.context = context;
        this.recordName = recordName;
        this.directMode = directMode;
        this.categories = categories;
        this.records = records;
        this.listener = listener;
    }

    /**
     * Deletes only the first entry whose name equals recordName, by its id; later duplicates are
     * left, and nothing happens when none matches.
     */
    private void removeRecordEntry() {
        for (int i = 0; i < records.size(); i++) {
            CategoryFileEntry record = records.get(i);
            if (record.getRecordName().equals(recordName)) {
                int recordId = record.getId();
                CategoryFileStore.getInstance(context).remove(recordId);
                return;
            }
        }
    }

    /**
     * One store removal per selected entry, keyed by each entry's id.
     */
    private void removeSelectedRecordEntries() {
        for (int i = 0; i < selectedRecords.size(); i++) {
            CategoryFileEntry record = selectedRecords.get(i);
            int recordId = record.getId();
            CategoryFileStore.getInstance(context).remove(recordId);
        }
    }

    /**
     * Linear scan that returns the first match's category, so with duplicate names the earliest
     * entry wins.
     */
    private String findRecordCategory() {
        for (int i = 0; i < records.size(); i++) {
            CategoryFileEntry record = records.get(i);
            if (record.getRecordName().equals(recordName)) {
                return record.getCategory();
            }
        }
        return "";
    }

    /**
     * Must run after bindViews, since it dereferences the bound views; the window spans the full
     * screen width and sits at the bottom.
     */
    private void setupDialog() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = DensityUtils.getScreenWidth(context);
            window.setAttributes(params);
            window.setGravity(Gravity.BOTTOM);
        }
        setCanceledOnTouchOutside(true);
        // Both start from one lookup, so OK does nothing until the user picks a different
        // category.
        selectedCategory = originalCategory = findRecordCategory();
        // Runs after the lookup because the adapter takes selectedCategory as its initial
        // selection.
        setupList();
        addCategoryLayout.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.rv_category);
        addCategoryLayout = findViewById(R.id.ll_add_category);
        cancelView = findViewById(R.id.tv_cancel);
        okView = findViewById(R.id.tv_ok);
    }

    private void setSelection(String category, boolean directMode) {
        selectedCategory = category;
        this.directMode = directMode;
    }

    // Returns true when an existing entry was updated, false when a new one was inserted.
    private boolean saveCategory() {
        // Updates the first entry with a matching name in place, so the caller's list object also
        // sees the new category, then persists it by id.
        for (int i = 0; i < records.size(); i++) {
            CategoryFileEntry record = records.get(i);
            if (record.getRecordName().equals(recordName)) {
                int recordId = record.getId();
                record.setCategory(selectedCategory);
                CategoryFileStore.getInstance(context).update(recordId, record);
                return true;
            }
        }
        // No match: a new entry carrying only category and name is inserted; no id is set here.
        CategoryFileEntry entry = new CategoryFileEntry();
        entry.setCategory(selectedCategory);
        entry.setRecordName(recordName);
        CategoryFileStore.getInstance(context).insert(entry);
        return false;
    }

    /**
     * Sets the category on every selected entry in place and updates the store by id; it always
     * returns false, so onConfirm receives updated = false for batches.
     */
    private boolean saveSelectedRecordsCategory() {
        CategoryFileStore store = CategoryFileStore.getInstance(context);
        for (int i = 0; i < selectedRecords.size(); i++) {
            CategoryFileEntry record = selectedRecords.get(i);
            int recordId = record.getId();
            record.setCategory(selectedCategory);
            store.update(recordId, record);
        }
        return false;
    }

    private void setupList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // The adapter shares the categories list passed in and reports picks through setSelection.
        adapter = new CategoryAdapter(context, selectedCategory, categories, true, (category, directMode) -> setSelection(category, directMode));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Replaces the adapter's data and scrolls to the last row, so a category appended at the end
     * comes into view.
     */
    public void updateCategories(List<CategoryEntity> categories) {
        adapter.setData(categories);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    @Override
    public void onClick(View view) {
        // Adding a category saves nothing and closes the dialog; the listener takes over.
        if (view.getId() == R.id.ll_add_category) {
            listener.onAddCategory();
            dismiss();
        } else if (view.getId() == R.id.tv_ok) {
            // directMode wins over any category change: entries are removed rather than saved.
            if (directMode) {
                if (batchMode) {
                    removeSelectedRecordEntries();
                } else {
                    removeRecordEntry();
                }
                listener.onApply();
            } else {
                // Example: original "Work", user picks "Work" again → no write, no onConfirm, and
                // the dialog just closes.
                if (!originalCategory.equals(selectedCategory)) {
                    boolean updated;
                    if (batchMode) {
                        updated = saveSelectedRecordsCategory();
                    } else {
                        updated = saveCategory();
                    }
                    listener.onConfirm(selectedCategory, updated);
                }
            }
            // Reached after either OK branch, so OK always closes the dialog.
            dismiss();
        } else if (view.getId() == R.id.tv_cancel) {
            listener.onCancel();
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_category);
        bindViews();
        setupDialog();
    }

    /**
     * Callbacks to the host; onConfirm's flag is true only when saveCategory updated an existing
     * entry.
     */
    public interface CategoryDialogListener {
        void onCancel();

        void onAddCategory();

        void onConfirm(String category, boolean updated);

        void onApply();
    }
}
