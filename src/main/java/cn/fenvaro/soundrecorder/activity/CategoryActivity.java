/*
 * Lists recording categories and lets the user add, rename and delete them or open one in
 * CategoryFileActivity. onCreate inflates the layout, finds the views, then setupUi reads and
 * applies the theme, sets up the banner and loads categories from CategoryStore. The in-memory
 * list is the reverse of the store's order, and the adapter also receives every CategoryFileEntry,
 * which links a file to a category by name. Each edit writes to the stores, updates the in-memory
 * lists and pushes both to the adapter with setData; returning from the file screen reloads both
 * lists from the stores.
 */
package cn.fenvaro.soundrecorder.activity;

import android.app.UiModeManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AdGatedLauncher;

import cn.fenvaro.soundrecorder.dialog.AddCategoryDialog;
import cn.fenvaro.soundrecorder.dialog.DeleteCategoryDialog;

import adapter.CategoryListAdapter;

import helper.CategoryTouchCallback;

import database.CategoryFileStore;
import database.CategoryStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import entity.CategoryEntity;
import entity.CategoryFileEntry;

import net.fenvaro.android.xmlparser.widget.view.GiftSwitchView;

import tools.audio.sound.voice.recorder.R;

import statusbar.StatusBarHelper;

import promotion.AdsUtils2;

public class CategoryActivity extends BaseActivity {

    private ImageView backButton;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private LinearLayout newCategoryButton;

    /**
     * Reassigned wholesale on reload, so the adapter sees a new list only through setData.
     */
    private List<CategoryEntity> categories = new ArrayList<>();
    /**
     * Entries point at categories by name, not by id, so rename and delete match on the name
     * string.
     */
    private List<CategoryFileEntry> categoryFiles = new ArrayList<>();
    /**
     * Null until setupRecyclerView runs, which only happens once the store holds at least one
     * category; the add-category path checks this.
     */
    private CategoryListAdapter adapter;
    private CategoryStore categoryStore;
    private CategoryFileStore categoryFileStore;
    private GiftSwitchView giftView;

    // 1 follows the system, any other value is used as is
    private int themeMode = 3;
    // 2 for the light theme, anything else for the dark theme
    private int resolvedTheme = 2;

    /**
     * The gift view is shown only when a gift is available and the user is not ad-free; otherwise
     * it is removed from layout.
     */
    private void updateBannerAd() {
        if (net.fenvaro.android.xmlparser.utils.GiftUtils.isGiftAvailable(this) && !AdsUtils2.isAdFree(this)) {
            giftView.setVisibility(View.VISIBLE);
            AdsUtils2.showGiftSwitch(this, giftView);
        }else {
            giftView.setVisibility(View.GONE);
        }

        // The stored counter picks the banner style. Reading 0, 1, 2 or 3 stores 1, 2, 3 or 4 and
        // calls loadBannerAd; reading 4 resets it to 0 and calls showBannerAd. So every fifth
        // opening of this screen uses showBannerAd.
        int showBannerNumber = preferences.getInt("show_banner_number", 0);
        if (showBannerNumber == 4) {
            preferences.edit().putInt("show_banner_number", 0).apply();
            showBannerAd();
        } else {
            preferences.edit().putInt("show_banner_number", ++showBannerNumber).apply();
            loadBannerAd();
        }
    }

    /**
     * Assigns both stores, which the dialogs and onActivityResult rely on being set. The
     * RecyclerView and adapter are built only for a non-empty list; otherwise the empty view is
     * shown and adapter stays null.
     */
    private void loadCategories() {
        categoryStore =  CategoryStore.getInstance(this);
        categoryFileStore = CategoryFileStore.getInstance(this);
        categories = categoryStore.getAll();
        if (!categories.isEmpty()) {

            setupRecyclerView();
        }
        updateEmptyState(categories.isEmpty());
    }

    /**
     * The theme setting is read before it is applied. Click listeners are registered last, after
     * the views are found.
     */
    private void setupUi() {
        loadThemeSetting();
        applyTheme();
        updateBannerAd();
        loadCategories();
        backButton.setOnClickListener(this);
        newCategoryButton.setOnClickListener(this);
    }

    private void findViews() {
        backButton = findViewById(R.id.category_iv_back);
        giftView = findViewById(R.id.iv_gift_cover);
        recyclerView = findViewById(R.id.category_recycler_view);
        emptyView = findViewById(R.id.category_ll_empty);
        newCategoryButton = findViewById(R.id.category_ll_new_category);
    }

    /**
     * Switches between the list and the empty placeholder, changing a visibility only when it
     * differs from the target.
     */
    private void updateEmptyState(boolean isEmpty) {
        if (isEmpty) {
            if (recyclerView.getVisibility() == View.VISIBLE) {
                recyclerView.setVisibility(View.GONE);
            }
            if (emptyView.getVisibility() == View.GONE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }else {
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
            }
            if (recyclerView.getVisibility() == View.GONE) {
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupRecyclerView() {
        // Reversed in place, so rows appear in the reverse of store order; each later reload
        // repeats the reverse to stay consistent.
        Collections.reverse(categories);
        categoryFiles = categoryFileStore.getAll();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Opening a category passes its name as the "category" extra under request code 568, which
        // onActivityResult matches.
        adapter = new CategoryListAdapter(this, categories, categoryFiles, new CategoryListAdapter.OnCategoryActionListener() {
            @Override
            public void onCategoryClick(String category) {
                Intent intent = new Intent(CategoryActivity.this, CategoryFileActivity.class);
                intent.putExtra("category", category);
                AdGatedLauncher.launchForResult(CategoryActivity.this,intent,568);
            }

            @Override
            public void onDeleteClick(int id, String category) {
                showDeleteDialog(id, category);
            }

            @Override
            public void onRenameClick(int id, String category) {
                showRenameDialog(id, category);
            }
        });
        recyclerView.setAdapter(adapter);
        // Attaches the touch gestures of CategoryTouchCallback to the list through
        // ItemTouchHelper.
        CategoryTouchCallback callback = new CategoryTouchCallback(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * themeMode 1 asks UiModeManager: night mode yes gives resolvedTheme 3, anything else gives 2.
     * Other modes pass through, so a stored 3 resolves to 3 and selects the dark branch.
     */
    private void applyTheme() {
        if (themeMode == 1) {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            int nightMode = uiModeManager.getNightMode();
            if (nightMode == UiModeManager.MODE_NIGHT_YES) {
                resolvedTheme = 3;
            }else {
                resolvedTheme = 2;
            }
        }else {
            resolvedTheme = themeMode;
        }

        // Sets the process-wide default night mode and the activity theme; only 2 is light.
        if (resolvedTheme == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            setTheme(R.style.AppStartLoadTranslucent);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            setTheme(R.style.AppThemeDayNight);
        }

        // The light branch adds the light status and navigation bar flags so the system draws dark
        // icons on a light background; the dark branch omits them.
        if (resolvedTheme == 2) {
            StatusBarHelper.setTransparent(this, 0, null);
            StatusBarHelper.setLightMode(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.content_bg));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            StatusBarHelper.setTransparent(this, 0, null);
            StatusBarHelper.setDarkMode(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.content_bg));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    private void showDeleteDialog(int id,String category) {
        // Counts the entries filed under this category name; hasFiles both tells the dialog and
        // decides whether entries are deleted on confirm.
        int fileCount = 0;
        for (int i = 0;i < categoryFiles.size();i++) {
            if (categoryFiles.get(i).getCategory().equals(category)) {
                fileCount++;
            }
        }

        boolean hasFiles = fileCount != 0;

        DeleteCategoryDialog deleteCategoryDialog = new DeleteCategoryDialog(this, category, hasFiles, new DeleteCategoryDialog.DeleteCategoryListener() {
            @Override
            public void onConfirm() {
                // The store row is removed by id, but the in-memory list is searched by name and
                // only the first match is removed.
                categoryStore.delete(id);
                for (int i = 0;i < categories.size();i++) {
                    if (categories.get(i).getName().equals(category)) {
                        categories.remove(i);
                        break;
                    }
                }

                if (hasFiles) {
                    // Each matching entry is deleted from the store, then categoryFiles is
                    // reloaded from the store instead of being trimmed in memory.
                    for (int i = 0;i < categoryFiles.size();i++) {
                        CategoryFileEntry categoryFileEntry = categoryFiles.get(i);
                        if (categoryFileEntry.getCategory().equals(category)) {
                            int fileId = categoryFileEntry.getId();
                            categoryFileStore.delete(fileId);
                        }
                    }

                    categoryFiles = categoryFileStore.getAll();
                }
                // When the last category goes, the adapter is not refreshed; the empty view just
                // hides the list.
                if (!categories.isEmpty()) {
                    adapter.setData(categories, categoryFiles);
                } else {
                    updateEmptyState(true);
                }
                Toast.makeText(getApplicationContext(), getString(R.string.category_deleted),Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {

            }
        });
        deleteCategoryDialog.show();
    }

    private void showRenameDialog(int id,String category) {
        AddCategoryDialog addCategoryDialog = new AddCategoryDialog(this, getString(R.string.operation_rename), category, new AddCategoryDialog.AddCategoryListener() {
            @Override
            public void onConfirm(String newName) {
                // Only the first category with the old name is renamed and written back under the
                // given id.
                for (int i = 0;i < categories.size();i++) {
                    CategoryEntity entity = categories.get(i);
                    if (entity.getName().equals(category)) {
                        entity.setName(newName);
                        categoryStore.update(id,entity);
                        break;
                    }
                }

                // Every entry filed under the old name is moved to the new name and saved, keeping
                // the name link intact.
                for (int i = 0;i < categoryFiles.size();i++) {
                    CategoryFileEntry categoryFileEntry = categoryFiles.get(i);
                    if (categoryFileEntry.getCategory().equals(category)) {
                        categoryFileEntry.setCategory(newName);
                        int fileId = categoryFileEntry.getId();

                        categoryFileStore.update(fileId,categoryFileEntry);
                    }
                }
                // The objects changed above are shared with the adapter's lists; setData makes it
                // redraw them.
                adapter.setData(categories, categoryFiles);

            }

            @Override
            public void onCancel() {

            }
        });
        addCategoryDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads both lists whatever the resultCode, so any change made on the file screen shows
        // up here.
        if (requestCode == 568) {
            categories = categoryStore.getAll();
            Collections.reverse(categories);

            categoryFiles = categoryFileStore.getAll();
            adapter.setData(categories, categoryFiles);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == backButton) {
            finish();
        }else if (v == newCategoryButton) {
            // The dialog opens with an empty name since this creates a category.
            AddCategoryDialog addCategoryDialog = new AddCategoryDialog(this, getString(R.string.add_category), "", new AddCategoryDialog.AddCategoryListener() {
                @Override
                public void onConfirm(String newCategoryName) {
                    CategoryEntity newCategory = new CategoryEntity();
                    newCategory.setName(newCategoryName);
                    categoryStore.insert(newCategory);
                    // With a non-empty list the full list is reread and reversed; categoryFiles is
                    // passed unchanged because a new category has no files.
                    if (!categories.isEmpty()) {
                        categories.clear();
                        categories = categoryStore.getAll();

                        Collections.reverse(categories);
                        adapter.setData(categories, categoryFiles);
                    } else {
                        // A null adapter means the list was empty at load, so loadCategories
                        // builds the RecyclerView now. Otherwise deletes emptied a list that
                        // already had an adapter, so the list is shown again and refilled.
                        if (adapter == null) {
                            loadCategories();
                        } else {
                            updateEmptyState(false);
                            categories = categoryStore.getAll();
                            Collections.reverse(categories);
                            adapter.setData(categories, categoryFiles);
                        }
                    }
                }

                @Override
                public void onCancel() {

                }
            });
            addCategoryDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        findViews();
        setupUi();
    }

    @Override
    protected void onDestroy() {
        // super runs first, so BaseActivity releases the banner before the gift view is released.
        super.onDestroy();
        if(giftView != null){
            giftView.release();
        }
    }

    private void loadThemeSetting() {
        // Defaults to 3, the dark theme. preferences is set in BaseActivity.onCreate, which runs
        // through super.onCreate before setupUi calls this.
        themeMode = preferences.getInt("theme", 3);
    }
}
