/*
 * Shows a full-width bottom sheet that lists categories in a height-limited RecyclerView, so the
 * user can pick one or ask to add a new one. CategoryAdapter reports each tap through
 * updateSelection, which only records the name and the all-categories flag. Nothing is sent until
 * OK, and then only if the name differs from the one the dialog opened with. The add row hands off
 * to the listener and closes the dialog. refreshCategories replaces the list contents once the
 * dialog has been created.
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

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import cn.fenvaro.soundrecorder.view.MaxHeightRecyclerView;

import adapter.CategoryAdapter;

import java.util.List;

import entity.CategoryEntity;

import app.util.DensityUtils;

import tools.audio.sound.voice.recorder.R;

public class FileListSelectCategoryDialog extends AlertDialog implements View.OnClickListener {

    private final Context context;
    private final List<CategoryEntity> categories;
    private MaxHeightRecyclerView categoryList;
    private LinearLayout addCategoryView;
    private TextView okView, cancelView;
    private CategoryAdapter adapter;
    private final SelectCategoryListener listener;
    private boolean allCategories;
    /**
     * selectedName follows the user's taps. originalName holds the value selectedName had when the
     * dialog was set up, and OK compares the two to detect a change.
     */
    private String selectedName, originalName;

    public FileListSelectCategoryDialog(Context context, boolean allCategories, String selectedName,
                                        List<CategoryEntity> categories, SelectCategoryListener listener) {
        super(context);
        this.context = context;
        this.allCategories = allCategories;
        this.selectedName = selectedName;
        this.categories = categories;
        this.listener = listener;
    }

    private void setupWindow() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = DensityUtils.getScreenWidth(context);
            window.setAttributes(layoutParams);
            window.setGravity(Gravity.BOTTOM);
        }
        // A tap outside closes the dialog like cancel, with no callback.
        setCanceledOnTouchOutside(true);
        // Runs before setupList, so the starting selection is recorded before any tap can change
        // selectedName.
        saveOriginalName();
        setupList();
        addCategoryView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);
    }

    private void findViews() {
        categoryList = findViewById(R.id.rv_category);
        addCategoryView = findViewById(R.id.ll_add_category);
        cancelView = findViewById(R.id.tv_cancel);
        okView = findViewById(R.id.tv_ok);
    }

    /**
     * Callback from CategoryAdapter. It only stores the choice and leaves reporting to OK.
     */
    private void updateSelection(String categoryName, boolean isAllCategory) {
        selectedName = categoryName;
        allCategories = isAllCategory;
    }

    private void setupList() {
        categoryList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // The adapter receives the starting selection and uses updateSelection as its tap
        // callback.
        adapter = new CategoryAdapter(context, selectedName, categories, false,
                this::updateSelection);
        categoryList.setAdapter(adapter);
    }

    /**
     * Works only after onCreate, because the adapter is built in setupList and is null until then.
     * After replacing the data it scrolls to the last position, so with 5 items it shows position
     * 4.
     */
    public void refreshCategories(List<CategoryEntity> newCategories) {
        adapter.setData(newCategories);
        // Scroll to the last item of the refreshed list
        categoryList.scrollToPosition(adapter.getItemCount() - 1);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_add_category) {
            // The listener is called before dismissing, and the current selection is dropped
            // without being reported.
            listener.onAddCategory();
            dismiss();
        } else if (v.getId() == R.id.tv_ok) {
            // The comparison uses the name only. Picking the starting category again, or changing
            // only the all-categories flag, sends nothing.
            if (!originalName.equals(selectedName)) {
                listener.onCategorySelected(allCategories, selectedName);
            }
            dismiss();
        } else if (v.getId() == R.id.tv_cancel) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_category);
        findViews();
        setupWindow();
    }

    private void saveOriginalName() {
        originalName = selectedName;
    }

    public interface SelectCategoryListener {
        void onAddCategory();
        void onCategorySelected(boolean allCategories, String selectedName);
    }
}
