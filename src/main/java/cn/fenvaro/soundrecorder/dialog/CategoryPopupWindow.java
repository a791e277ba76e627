/*
 * Shows a drop-down list of the stored categories plus an add row, and reports the outcome through
 * CategoryListener. Picking a row passes the category and its default flag on and closes the
 * popup. The add row closes the popup and opens AddCategoryDialog; on confirm the new name is
 * stored in CategoryStore before it is reported. The constructor must inflate the views before
 * initWindow runs, because initWindow wires the list and the add row that inflateViews looks up.
 */
package cn.fenvaro.soundrecorder.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.CategoryAdapter;
import cn.fenvaro.soundrecorder.view.MaxHeightRecyclerView;
import entity.CategoryEntity;
import database.CategoryStore;

import java.util.Collections;
import java.util.List;

import tools.audio.sound.voice.recorder.R;

public class CategoryPopupWindow extends PopupWindow implements View.OnClickListener {
    private Context context;
    private View contentView;
    private MaxHeightRecyclerView categoryList;
    private LinearLayout addCategoryLayout;
    /**
     * The category handed to the adapter as the one to mark; SaveRecordDialog passes null until a
     * category has been chosen.
     */
    private final String checkedCategory;
    private final CategoryListener listener;

    public CategoryPopupWindow(Context context, String checked, CategoryListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        checkedCategory = checked;
        inflateViews(context);
        initWindow();
    }

    private void initWindow() {
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setupCategoryList();
        // Being focusable as well as outside-touchable makes a touch outside the popup dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
        // Lets the popup extend past the screen edges instead of being shifted to fit.
        setClippingEnabled(false);
        addCategoryLayout.setOnClickListener(this);
    }

    private void inflateViews(Context context) {
        contentView = View.inflate(context, R.layout.popup_window_category, null);
        setContentView(contentView);

        categoryList = contentView.findViewById(R.id.rv_category);
        addCategoryLayout = contentView.findViewById(R.id.ll_add_category);
    }

    private void onCategoryClicked(String category, boolean isDefault) {
        listener.onCategorySelected(category, isDefault);
        dismiss();
    }

    private void setupCategoryList() {
        List<CategoryEntity> categories = CategoryStore.getInstance(context).getAll();

        if (!categories.isEmpty()) {
            // Reverses the store's list in place, so rows appear in the opposite order to the one
            // getAll returns.
            Collections.reverse(categories);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        categoryList.setLayoutManager(layoutManager);
        // Row clicks reach onCategoryClicked through this method reference, which notifies the
        // listener and then closes the popup.
        CategoryAdapter adapter = new CategoryAdapter(context, checkedCategory, categories, this::onCategoryClicked);
        categoryList.setAdapter(adapter);
    }

    public void showBelow(View anchor) {
        showAsDropDown(anchor, 0, 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_add_category) {
            // onAddRequested fires before the popup closes and the add dialog opens, so the caller
            // can hide its own window first; SaveRecordDialog dismisses itself here.
            listener.onAddRequested();
            dismiss();

            AddCategoryDialog add = new AddCategoryDialog(context, context.getString(R.string.add_category), "",
                    new AddCategoryDialog.AddCategoryListener() {

                        @Override
                        public void onCancel() {
                            // Cancelling still reports, with added false and an empty name, so the
                            // caller can restore its own state.
                            listener.onAddResult(false, "");
                        }

                        @Override
                        public void onConfirm(String category) {
                            CategoryEntity categoryEntity = new CategoryEntity();
                            categoryEntity.setName(category);
                            // The new category is inserted before the listener hears of it, so a
                            // list opened afterwards already contains it.
                            CategoryStore.getInstance(context).insert(categoryEntity);
                            listener.onAddResult(true, category);
                        }
                    });
            add.show();
        }
    }

    public interface CategoryListener {
        void onCategorySelected(String category, boolean isDefault);

        void onAddResult(Boolean added, String category);

        void onAddRequested();
    }
}
