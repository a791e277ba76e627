/*
 * Shows the recordings filed under one category, named by the "category" intent extra, and lets
 * the user play, search, sort, multi-select, share, delete, rename, recategorise, cut or set one
 * as ringtone. On creation it resolves the theme, then reads the category list and this category's
 * entries from CategoryStore and CategoryFileStore into categoryFiles, and builds AudioFiles from
 * them into files, which backs the adapter. Every action that may change the store clears and
 * refills categoryFiles and then calls loadFiles(true), so the list is only rebuilt from the
 * store, never patched in place. Multi-select state is spread over multiSelect, checkedStates,
 * selectedFiles, selectedCategoryFiles and selectAllNext, and exitMultiSelect resets them
 * together. Permission and system-settings round trips use request codes 102 and 136 and resume in
 * onRequestPermissionsResult and onActivityResult.
 */
package cn.fenvaro.soundrecorder.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AdGatedLauncher;
import app.util.AudioFileManager;
import app.util.EditTextHelper;
import app.util.PermissionConstants;
import app.util.SettingsIntents;
import app.util.FileNameSorter;

import cn.fenvaro.soundrecorder.dialog.AddCategoryDialog;
import cn.fenvaro.soundrecorder.dialog.DeleteDialog;
import cn.fenvaro.soundrecorder.dialog.DetailsDialog;
import cn.fenvaro.soundrecorder.dialog.EditNameDialog;
import cn.fenvaro.soundrecorder.dialog.FileSelectCategoryDialog;
import cn.fenvaro.soundrecorder.dialog.ItemMoreDialog;
import cn.fenvaro.soundrecorder.dialog.SortDialog;

import com.fenvaro.basscutter.CutterActivity;
import com.fenvaro.promotion.ads.helper.AdsHelper;

import adapter.FileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import entity.CategoryEntity;
import entity.CategoryFileEntry;

import database.CategoryStore;
import database.CategoryFileStore;

import recorder.list.AudioFile;
import recorder.list.FileUtils;
import recorder.list.ShareIntentBuilder;

import net.fenvaro.android.xmlparser.utils.GiftUtils;
import net.fenvaro.android.xmlparser.utils.PromotionUtils;
import net.fenvaro.android.xmlparser.widget.view.GiftSwitchView;

import statusbar.StatusBarHelper;

import promotion.AdsUtils2;

import tools.audio.sound.voice.recorder.R;

/**
 * The adapter calls back into onItemClick, onItemLongClick, onMoreClick and onCutClick with
 * positions into files. The activity is also passed as the click listener to every toolbar and
 * operation-bar button, so all those clicks arrive in onClick.
 */
public class CategoryFileActivity extends BaseActivity implements FileListAdapter.FileItemListener {
    private LinearLayout toolbarLayout;
    private TextView titleView;
    private ImageView backButton;
    private ImageView searchButton;
    private ImageView sortButton;
    private ImageView selectAllButton;
    private LinearLayout emptyLayout;
    private RecyclerView recyclerView;
    private LinearLayout operationBar;
    /**
     * Shown only when a gift is available and the user is not ad-free; released in onDestroy.
     */
    private GiftSwitchView giftView;
    // Search
    private LinearLayout searchBar;
    private EditText searchEditText;
    private ImageView cleanSearchButton;
    private ImageView searchCloseButton;
    // Multi select
    private ImageView selectCategoryButton;
    private ImageView shareButton;
    private ImageView deleteButton;
    /**
     * Kept as a field so the add-category dialog can reshow it and push new categories into it,
     * and so onDestroy can dismiss it. Each showSelectCategoryDialog call replaces it with a new
     * dialog.
     */
    private FileSelectCategoryDialog categoryDialog;

    // Data
    private FileListAdapter adapter;
    /**
     * All categories from CategoryStore in reversed store order, handed to
     * FileSelectCategoryDialog. After a category is added the field is replaced with a fresh list
     * rather than appended to.
     */
    private List<CategoryEntity> categories = new ArrayList<>();
    /**
     * This screen's category name, read from the "category" extra. Entries are matched against it
     * with equals, so case and spacing must match exactly.
     */
    private String category;
    /**
     * Store entries belonging to this category, in store order. It is the only source loadFiles
     * reads, so every action that can change the store clears and refills it before calling
     * loadFiles(true).
     */
    private final List<CategoryFileEntry> categoryFiles = new ArrayList<>();
    private CategoryStore categoryStore;
    private CategoryFileStore fileCategoryStore;
    /**
     * The list the adapter shows: AudioFiles built from categoryFiles, filtered by searchKeyword
     * and reordered by sortFiles. Adapter positions index into this list, not into categoryFiles.
     */
    private final ArrayList<AudioFile> files = new ArrayList<>();
    /**
     * Files checked in multi select, kept in step with selectedCategoryFiles. The single-item
     * share action also uses it briefly.
     */
    private final ArrayList<AudioFile> selectedFiles = new ArrayList<>();
    /**
     * Store entries of the selected files, found by path through entryOf, and passed to
     * FileSelectCategoryDialog.
     */
    private final List<CategoryFileEntry> selectedCategoryFiles = new ArrayList<>();
    /**
     * Checked flag per adapter position. It is shared with the adapter through setSelectMode and
     * cleared when multi select ends.
     */
    private final SparseBooleanArray checkedStates = new SparseBooleanArray();
    /**
     * True means the next select-all tap selects every file, false means everything
     * is selected and the next tap clears. Unchecking any item sets it back to true.
     */
    private boolean selectAllNext = true;
    /**
     * When true, showDeleteDialog and its confirm callback act on singleItems, the item chosen
     * from the more menu, instead of on selectedFiles.
     */
    private boolean singleItemMode;
    /**
     * The item whose more menu was opened last. Dialog callbacks read it later, and so does
     * onActivityResult after the write-settings screen returns.
     */
    private AudioFile currentItem;
    /**
     * Holds at most the one item to delete from the more menu; cleared after a successful delete.
     */
    private final ArrayList<AudioFile> singleItems = new ArrayList<>();

    // State
    private String searchKeyword;
    private boolean multiSelect = false;
    private boolean searchMode = false;
    /**
     * Set by checkKeyboardVisibility from window height changes. It decides whether the keyboard
     * needs hiding before leaving search or opening a file.
     */
    private boolean keyboardShown = false;
    /**
     * Set when the ringtone action starts, so that a storage grant in onRequestPermissionsResult
     * continues to the write-settings screen. It is cleared once that screen is requested.
     */
    private boolean waitingWriteSettings = false;

    // Theme: 1 follows the system night mode, 2 is light, 3 is dark
    private int themeSetting = 3;
    /**
     * The theme actually applied: 2 for light, otherwise dark. applyTheme overwrites this default
     * before any view is inflated, and dialogs pick LightDialog or NightDialog from it.
     */
    private int currentTheme = 2;
    /**
     * Height of the visible window frame at the last accepted change. 0 means nothing has been
     * measured yet.
     */
    private int lastWindowHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before inflating: setTheme does not restyle views already inflated,
        // such as the search field.
        loadThemeSetting();
        applyTheme();
        setContentView(R.layout.activity_category_file);
        initViews();
        // Runs after initViews because it reads every view field looked up there.
        initLayout();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (giftView != null) {
            giftView.release();
        }
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed here and the reference dropped.
        if (categoryDialog != null) {
            if (categoryDialog.isShowing()) {
                categoryDialog.dismiss();
            }
            categoryDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the innermost mode first: multi select, then search, and only then closes
        // the screen.
        if (multiSelect) {
            exitMultiSelect();
        } else if (searchMode) {
            // Leaving search also clears the text, which reloads the full list through the text
            // watcher.
            setSearchMode(false, true);
        } else {
            super.onBackPressed();
        }
    }

    private void initViews() {
        toolbarLayout = findViewById(R.id.category_file_ll_toolbar);
        backButton = findViewById(R.id.category_file_iv_back);
        titleView = findViewById(R.id.category_file_tv_title);
        giftView = findViewById(R.id.iv_gift_cover);
        searchButton = findViewById(R.id.category_file_iv_search);
        sortButton = findViewById(R.id.category_file_iv_sort);
        selectAllButton = findViewById(R.id.category_file_iv_select_all);

        searchBar = findViewById(R.id.category_file_toolbar_ll_search);
        searchCloseButton = findViewById(R.id.category_file_toolbar_iv_close);
        searchEditText = findViewById(R.id.category_file_toolbar_et_search);
        cleanSearchButton = findViewById(R.id.category_file_toolbar_iv_clean_search);

        recyclerView = findViewById(R.id.category_file_recycler_view);
        emptyLayout = findViewById(R.id.category_file_ll_empty);

        operationBar = findViewById(R.id.category_file_ll_operation_bar);
        selectCategoryButton = findViewById(R.id.category_file_iv_select_category);
        shareButton = findViewById(R.id.category_file_iv_share);
        deleteButton = findViewById(R.id.category_file_iv_delete);
    }

    /**
     * Called once from onCreate. It sets up the ad views, then the category's list and empty
     * state, then keyboard tracking and the search watcher, and finally routes every button to
     * onClick.
     */
    private void initLayout() {
        setupAds();
        loadCategoryData();
        addLayoutListener(getWindow().getDecorView());
        setupSearch();

        // Register click listeners
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        sortButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        searchCloseButton.setOnClickListener(this);
        selectCategoryButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    private void addLayoutListener(View rootView) {
        // Every layout pass of the decor view re-measures the visible frame. That is how keyboard
        // visibility is followed without any callback from the input method.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> checkKeyboardVisibility(rootView));
    }

    private void loadThemeSetting() {
        // Stored theme preference; defaults to 3 (dark) when never set.
        themeSetting = preferences.getInt("theme", 3);
    }

    private void applyTheme() {
        // Setting 1 follows the system: night mode yes gives 3, and any other night mode,
        // including auto, gives 2.
        if (themeSetting == 1) {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager.getNightMode() == UiModeManager.MODE_NIGHT_YES) {
                currentTheme = 3;
            } else {
                currentTheme = 2;
            }
        } else {
            // Any other stored value is used as is. Only 2 takes the light branches below; every
            // other value takes the dark ones.
            currentTheme = themeSetting;
        }

        // The light theme pairs MODE_NIGHT_NO with AppStartLoadTranslucent. Every other resolved
        // value pairs MODE_NIGHT_YES with AppThemeDayNight.
        if (currentTheme == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            setTheme(R.style.AppStartLoadTranslucent);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            setTheme(R.style.AppThemeDayNight);
        }

        // Both branches give the status bar colour 0 and let content lay out under the navigation
        // bar. Only the light branch adds the LIGHT flags, which ask for dark status and
        // navigation icons.
        if (currentTheme == 2) {
            StatusBarHelper.setColor(this, 0, null);
            StatusBarHelper.setLightMode(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.content_bg));
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            StatusBarHelper.setColor(this, 0, null);
            StatusBarHelper.setDarkMode(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.content_bg));
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * A shrink of more than 200 pixels in the visible frame counts as the keyboard opening, and a
     * growth of more than 200 as it closing. Example: the first pass records 2000; a pass at 1200
     * differs by 800, so keyboardShown becomes true and the baseline moves to 1200; a later pass
     * at 2000 sets it back to false. Changes of 200 or less leave both the flag and the baseline
     * alone.
     */
    private void checkKeyboardVisibility(final View rootView) {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int currentHeight = r.height();
        // The first measurement only sets the baseline.
        if (lastWindowHeight == 0) {
            lastWindowHeight = currentHeight;
        } else {
            if (lastWindowHeight - currentHeight > 200) {
                lastWindowHeight = currentHeight;
                if (!keyboardShown) {
                    keyboardShown = true;
                }
            } else if (currentHeight - lastWindowHeight > 200) {
                lastWindowHeight = currentHeight;
                if (keyboardShown) {
                    keyboardShown = false;
                }
            }
        }
    }

    private void setupAds() {
        // The gift view is visible only when a gift is available and the user is not ad-free.
        if (GiftUtils.isGiftAvailable(this) &&
                        !AdsUtils2.isAdFree(this)) {
            giftView.setVisibility(View.VISIBLE);
            AdsUtils2.showGiftSwitch(this, giftView);
        } else {
            giftView.setVisibility(View.GONE);
        }

        // Counts screen openings in "show_banner_number". A stored 0 to 3 is incremented and the
        // banner is only loaded; a stored 4 is reset to 0 and the banner is shown. Starting from
        // 0, openings one to four load and the fifth shows, then the cycle repeats.
        int showBannerNumber = preferences.getInt("show_banner_number", 0);
        if (showBannerNumber == 4) {
            preferences.edit().putInt("show_banner_number", 0).apply();
            showBannerAd();
        } else {
            preferences.edit().putInt("show_banner_number", ++showBannerNumber).apply();
            loadBannerAd();
        }
    }

    private void loadCategoryData() {
        // getExtras must be non-null here, so the launching intent has to carry extras. A missing
        // "category" key gives the empty string, an empty title and only entries whose category is
        // empty.
        category = getIntent().getExtras().getString("category", "");
        titleView.setText(category);

        categoryStore = CategoryStore.getInstance(this);
        // Reversed so dialogs list categories opposite to store order. showAddCategoryDialog
        // repeats this step to keep the same order.
        categories = categoryStore.getAll();
        Collections.reverse(categories);

        fileCategoryStore = CategoryFileStore.getInstance(this);
        List<CategoryFileEntry> fileEntries = fileCategoryStore.getAll();
        // Keeps only entries whose category equals this screen's. The same filter is repeated
        // wherever the store may have changed.
        for (int i = 0; i < fileEntries.size(); i++) {
            CategoryFileEntry entry = fileEntries.get(i);
            if (entry.getCategory().equals(category)) {
                categoryFiles.add(entry);
            }
        }

        // With no entries the recycler view and adapter are never set up. adapter stays null and
        // the empty layout is shown instead.
        if (!categoryFiles.isEmpty()) {
            setupRecyclerView();
        }

        updateEmptyState(categoryFiles.isEmpty());
    }

    private void setupRecyclerView() {
        // Fills files before the adapter exists. isUpdate false keeps loadFiles from touching the
        // still-null adapter.
        loadFiles(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts from files and checkedStates, and reports item events back through
        // this activity as FileItemListener.
        adapter = new FileListAdapter(files, checkedStates, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * true hides search, sort, select all and the list, and shows the empty layout. false shows
     * the list and hides the empty layout, restoring search and sort only outside multi select. In
     * the false case select all is left as it is, because updateToolbarState manages it.
     */
    private void updateEmptyState(boolean isEmpty) {
        if (isEmpty) {
            if (searchButton.getVisibility() == View.VISIBLE) {
                searchButton.setVisibility(View.GONE);
            }
            if (sortButton.getVisibility() == View.VISIBLE) {
                sortButton.setVisibility(View.GONE);
            }
            if (selectAllButton.getVisibility() == View.VISIBLE) {
                selectAllButton.setVisibility(View.GONE);
            }
            if (recyclerView.getVisibility() == View.VISIBLE) {
                recyclerView.setVisibility(View.GONE);
            }
            if (emptyLayout.getVisibility() == View.GONE) {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // In multi select the toolbar shows select all instead of search and sort, so they
            // stay hidden.
            if (!multiSelect) {
                if (searchButton.getVisibility() == View.GONE) {
                    searchButton.setVisibility(View.VISIBLE);
                }
                if (sortButton.getVisibility() == View.GONE) {
                    sortButton.setVisibility(View.VISIBLE);
                }
            }
            if (emptyLayout.getVisibility() == View.VISIBLE) {
                emptyLayout.setVisibility(View.GONE);
            }
            if (recyclerView.getVisibility() == View.GONE) {
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each edit, including the empty text set on leaving search, trims the text into searchKeyword
     * and re-filters the list through loadFiles(true).
     */
    private void setupSearch() {
        EditTextHelper.bindClearButton(searchEditText, cleanSearchButton);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchKeyword = s.toString().trim();
                loadFiles(true);
            }
        });
    }

    /**
     * Does nothing when already in the requested mode. Entering swaps the toolbar for the search
     * bar and focuses the field with the keyboard. Leaving swaps back, hides the keyboard only if
     * it was detected open, and clears the text only when clearText is true.
     */
    private void setSearchMode(boolean enable, boolean clearText) {
        if (searchMode != enable) {
            searchMode = enable;
            if (enable) {
                if (toolbarLayout.getVisibility() == View.VISIBLE) {
                    toolbarLayout.setVisibility(View.GONE);
                }
                if (searchBar.getVisibility() == View.GONE) {
                    searchBar.setVisibility(View.VISIBLE);
                }
                EditTextHelper.focusAndShowKeyboard(searchEditText, this);
            } else {
                if (toolbarLayout.getVisibility() == View.GONE) {
                    toolbarLayout.setVisibility(View.VISIBLE);
                }
                if (searchBar.getVisibility() == View.VISIBLE) {
                    searchBar.setVisibility(View.GONE);
                }
                if (keyboardShown) {
                    EditTextHelper.hideKeyboard(searchEditText);
                }
                if (clearText) {
                    // Clearing fires afterTextChanged, which empties searchKeyword and reloads the
                    // unfiltered list.
                    searchEditText.setText("");
                }
            }
        }
    }

    /**
     * In multi select the search bar is hidden and the normal toolbar shown so the selection-count
     * title is visible, but searchMode stays set. On leaving multi select, searchMode decides
     * whether the search bar comes back. Search and sort return only when files is non-empty, and
     * the title goes back to the category name.
     */
    private void updateToolbarState() {
        if (multiSelect) {
            if (searchMode) {
                if (searchBar.getVisibility() == View.VISIBLE) {
                    searchBar.setVisibility(View.GONE);
                }
                if (toolbarLayout.getVisibility() == View.GONE) {
                    toolbarLayout.setVisibility(View.VISIBLE);
                }
            }
            if (searchButton.getVisibility() == View.VISIBLE) {
                searchButton.setVisibility(View.GONE);
            }
            if (sortButton.getVisibility() == View.VISIBLE) {
                sortButton.setVisibility(View.GONE);
            }
            if (selectAllButton.getVisibility() == View.GONE) {
                selectAllButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (searchMode) {
                if (toolbarLayout.getVisibility() == View.VISIBLE) {
                    toolbarLayout.setVisibility(View.GONE);
                }
                if (searchBar.getVisibility() == View.GONE) {
                    searchBar.setVisibility(View.VISIBLE);
                }
            } else {
                if (selectAllButton.getVisibility() == View.VISIBLE) {
                    selectAllButton.setVisibility(View.GONE);
                }
                if (!files.isEmpty()) {
                    if (searchButton.getVisibility() == View.GONE) {
                        searchButton.setVisibility(View.VISIBLE);
                    }
                    if (sortButton.getVisibility() == View.GONE) {
                        sortButton.setVisibility(View.VISIBLE);
                    }
                }
            }
            titleView.setText(category);
        }
    }

    private void updateOperationBarVisibility() {
        if (multiSelect) {
            if (operationBar.getVisibility() == View.GONE) {
                operationBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (operationBar.getVisibility() == View.VISIBLE) {
                operationBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The title is the multi_select_title string followed by the count in brackets, for example
     * "(3)" after three selections.
     */
    private void updateTitleCount() {
        String count = String.valueOf(selectedFiles.size());
        titleView.setText(getResources().getString(R.string.multi_select_title) + "(" + count + ")");
    }

    /**
     * While nothing is selected the three operation buttons are disabled and dimmed to half alpha,
     * and a disabled view gets no clicks. onClick relies on this when it calls
     * selectedFiles.get(0) for the category button.
     */
    private void updateOperationButtons() {
        if (selectedFiles.isEmpty()) {
            if (selectCategoryButton.isEnabled()) {
                selectCategoryButton.setEnabled(false);
                selectCategoryButton.setAlpha(0.5f);
            }
            if (shareButton.isEnabled()) {
                shareButton.setEnabled(false);
                shareButton.setAlpha(0.5f);
            }
            if (deleteButton.isEnabled()) {
                deleteButton.setEnabled(false);
                deleteButton.setAlpha(0.5f);
            }
        } else {
            if (!selectCategoryButton.isEnabled()) {
                selectCategoryButton.setEnabled(true);
                selectCategoryButton.setAlpha(1.0f);
            }
            if (!shareButton.isEnabled()) {
                shareButton.setEnabled(true);
                shareButton.setAlpha(1.0f);
            }
            if (!deleteButton.isEnabled()) {
                deleteButton.setEnabled(true);
                deleteButton.setAlpha(1.0f);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // BaseActivity handles every click first.
        super.onClick(view);
        if (view == backButton) {
            // In multi select, back leaves multi select instead of closing the screen.
            if (!multiSelect) {
                finish();
            } else {
                exitMultiSelect();
            }
        } else if (view == searchButton) {
            setSearchMode(true, false);
        } else if (view == searchCloseButton) {
            setSearchMode(false, true);
        } else if (view == sortButton) {
            showSortDialog();
        } else if (view == selectAllButton) {
            toggleSelectAll();
        } else if (view == selectCategoryButton) {
            // In multi mode the dialog gets the first selected file's path plus
            // selectedCategoryFiles for the whole selection.
            showSelectCategoryDialog(selectedFiles.get(0), true);
        } else if (view == shareButton) {
            shareSelected();
        } else if (view == deleteButton) {
            // Clears single mode so the delete dialog works on the multi selection and not on a
            // leftover single item.
            singleItemMode = false;
            showDeleteDialog(true);
        }
    }

    // File list adapter
    private void loadFiles(boolean isUpdate) {
        // Rebuilds files from categoryFiles in the same order. With a keyword, a file must also
        // pass FileUtils.isAudioFile and its name, not its path, must contain the keyword
        // case-insensitively. Entries for which no AudioFile can be built are skipped.
        if (!files.isEmpty()) {
            files.clear();
        }
        boolean hasKeyword = !TextUtils.isEmpty(searchKeyword);
        for (int i = 0; i < categoryFiles.size(); i++) {
            String filePath = categoryFiles.get(i).getPath();
            File file = new File(filePath);
            if (hasKeyword) {
                // Example: keyword "MEMO" matches "Class memo.mp3" because both sides are
                // lowercased. A file named other.mp3 inside a folder named memo is skipped,
                // because only getName is tested.
                if (FileUtils.isAudioFile(filePath)
                        && file.getName().toLowerCase().contains(searchKeyword.toLowerCase())) {
                    AudioFile audioFile = FileUtils.createAudioFile(file, null, false);
                    if (audioFile != null) {
                        files.add(audioFile);
                    }
                }
            } else {
                AudioFile audioFile = FileUtils.createAudioFile(file, null, false);
                if (audioFile != null) {
                    files.add(audioFile);
                }
            }
        }
        // On update, setFiles is reached only with a non-empty list and uses the adapter created
        // by setupRecyclerView. An empty result only switches to the empty layout.
        if (isUpdate) {
            if (!files.isEmpty()) {
                adapter.setFiles(files);
            }
            updateEmptyState(files.isEmpty());
        }
    }

    @Override
    public void onItemLongClick(FileListAdapter.FileViewHolder holder, int position) {
        // A long press outside multi select enters it with the pressed item already checked.
        // Inside multi select it acts like a normal tap and toggles the item.
        if (!multiSelect) {
            multiSelect = true;
            checkedStates.put(position, true);
            selectedFiles.add(files.get(position));
            selectedCategoryFiles.add(entryOf(files.get(position)));
            // With a one-file list this single selection is everything, so the next select-all tap
            // clears instead of selecting.
            if (selectedFiles.size() == files.size() && selectAllNext) {
                selectAllNext = false;
            }

            adapter.setSelectMode(true, checkedStates);
            updateToolbarState();
            updateOperationBarVisibility();
            updateTitleCount();
            updateOperationButtons();
        } else {
            onItemClick(holder, position);
        }
    }

    /** The store entry of a listed file, matched by path: files is filtered and sorted, categoryFiles is not. */
    private CategoryFileEntry entryOf(AudioFile file) {
        // Linear scan that returns the first entry with an equal path, or null when none matches.
        for (CategoryFileEntry entry : categoryFiles) {
            if (entry.getPath().equals(file.path)) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public void onItemClick(FileListAdapter.FileViewHolder holder, int position) {
        // position indexes files, the filtered and sorted list.
        AudioFile file = files.get(position);
        if (!multiSelect) {
            if (keyboardShown) {
                EditTextHelper.hideKeyboard(searchEditText);
            }
            Intent intent = new Intent(this, PlaySoundRecordActivity.class);
            Bundle bundle = new Bundle();
            // The player receives the whole AudioFile as a Serializable under "fileInfo". A
            // RESULT_OK reply reloads the list in onActivityResult.
            bundle.putSerializable("fileInfo", file);
            intent.putExtras(bundle);

            AdGatedLauncher.launchForResult(this, intent, PermissionConstants.playerRequestCode);
        } else {
            // The checkbox is toggled first. Its new state then drives the checked map and both
            // selection lists.
            holder.checkBox.toggle();
            checkedStates.put(position, holder.checkBox.isChecked());
            if (holder.checkBox.isChecked()) {
                selectedFiles.add(files.get(position));
                selectedCategoryFiles.add(entryOf(files.get(position)));
                if (selectedFiles.size() == files.size() && selectAllNext) {
                    selectAllNext = false;
                }
            } else {
                // Unchecking removes the first equal element from both lists and re-arms select
                // all, since the list is no longer fully selected.
                selectedFiles.remove(files.get(position));
                selectedCategoryFiles.remove(entryOf(files.get(position)));
                if (!selectAllNext) {
                    selectAllNext = true;
                }
            }

            updateTitleCount();
            updateOperationButtons();
        }
    }

    @Override
    public void onMoreClick(View view, int position) {
        // Stored in a field because every menu callback reads it later, and so does the
        // write-settings result.
        currentItem = files.get(position);
        if (keyboardShown) {
            EditTextHelper.hideKeyboard(searchEditText);
        }
        ItemMoreDialog itemMoreDialog = new ItemMoreDialog(this, new ItemMoreDialog.ItemMoreListener() {
            @Override
            public void onDelete() {
                // The delete goes through singleItems, so selectedFiles is not used for it.
                singleItemMode = true;
                if (!singleItems.isEmpty()) {
                    singleItems.clear();
                }
                singleItems.add(currentItem);
                showDeleteDialog(true);
            }

            @Override
            public void onSetRingtone() {
                waitingWriteSettings = true;
                setRingtoneWithPermission();
            }

            @Override
            public void onChangeVoice() {
                if (checkStoragePermission()) {
                    // Recordings with ".3gpp" anywhere in their path are refused with a toast
                    // before any export.
                    if (currentItem.path.contains(".3gpp")) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.enter_voice_changer_error),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Null when that package is not installed. The value is passed to
                    // PromotionUtils.openAppOrPromote below in either case.
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("voicechanger.voiceeffects.voicetooner");
                    if (launchIntent != null) {
                        try {
                            // A copy already in this fixed folder under the same file name is
                            // reused. Otherwise the recording is exported to the music library and
                            // the returned path is used.
                            String voiceChangerDir = "/storage/emulated/0/Music/sound_recorder3/";
                            String audioPath = voiceChangerDir + currentItem.name;
                            File targetFile = new File(audioPath);
                            if (!targetFile.isFile() || !targetFile.exists()) {
                                audioPath = AudioFileManager.exportToMusicLibrary(CategoryFileActivity.this, currentItem);
                            }
                            // A null export path stops here with the same error toast.
                            if (audioPath == null) {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.enter_voice_changer_error),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The launch intent gets a custom action and the audio path as the
                            // "audioPath" extra.
                            launchIntent.setAction("com.fenvaro.voicechanger.action.EFFECT_EDIT");
                            launchIntent.putExtra("audioPath", audioPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    PromotionUtils.openAppOrPromote(
                            CategoryFileActivity.this,
                            launchIntent,
                            "voicechanger.voiceeffects.voicetooner",
                            "recorder3",
                            R.drawable.ic_icon,
                            R.string.voice_changer, R.string.voice_changer_des);
                }
            }

            @Override
            public void onShare() {
                // selectedFiles holds only this item for shareSelected and is emptied afterwards,
                // so any existing selection in it is dropped.
                if (!selectedFiles.isEmpty()) {
                    selectedFiles.clear();
                }
                selectedFiles.add(currentItem);
                shareSelected();
                if (!selectedFiles.isEmpty()) {
                    selectedFiles.clear();
                }
            }

            @Override
            public void onDetail() {
                DetailsDialog detailsDialog = new DetailsDialog(CategoryFileActivity.this, currentItem);
                detailsDialog.show();
            }

            @Override
            public void onCategory() {
                // Single mode: the dialog is built around this item's path.
                showSelectCategoryDialog(currentItem, false);
            }

            @Override
            public void onRename() {
                showRenameDialog(currentItem);
            }
        });

        itemMoreDialog.show();
    }

    @Override
    public void onCutClick(int position) {
        AudioFile file = files.get(position);
        // Drops a four-character extension: "memo.mp3" gives "memo".
        String filename = file.name.substring(0, file.name.length() - 4);
        // A 3gpp name has a five-character extension, so "memo.3gpp" gives "memo" rather than
        // "memo.".
        if (file.name.contains("3gpp") && AudioFileManager.getFormatName(file.name).equals("3gpp")) {
            filename = file.name.substring(0, file.name.length() - 5);
        }
        // The cutter receives the bare name and the full path.
        CutterActivity.Companion.start(this, filename, file.path);
    }

    // Dialogs
    private void showAddCategoryDialog() {
        String title = getString(R.string.add_category);
        // The field starts empty. On cancel and on confirm the selection dialog is reshown if it
        // exists.
        AddCategoryDialog addCategoryDialog = new AddCategoryDialog(this, title, "", new AddCategoryDialog.AddCategoryListener() {
            @Override
            public void onCancel() {
                if (categoryDialog != null) {
                    categoryDialog.show();
                }
            }

            @Override
            public void onConfirm(String text) {
                CategoryEntity entity = new CategoryEntity();
                entity.setName(text);
                categoryStore.insert(entity);

                if (!categories.isEmpty()) {
                    categories.clear();
                }
                // Reloaded from the store and reversed as in loadCategoryData, then pushed into
                // the selection dialog before it is reshown.
                categories = categoryStore.getAll();
                Collections.reverse(categories);
                if (categoryDialog != null) {
                    categoryDialog.updateCategories(categories);
                    categoryDialog.show();
                }
            }
        });
        addCategoryDialog.show();
    }

    /**
     * Splits the name into base and extension by format: amr and mp3 lose four characters, 3gpp
     * five. Example: "talk.amr" gives base "talk" and ext ".amr", and a typed "lecture" is saved
     * as "lecture.amr". Other formats leave both empty, so the field starts blank and no extension
     * is added.
     */
    private void showRenameDialog(AudioFile selectFile) {
        if (selectFile == null) return;

        String recordName = "";
        String fileExt = "";
        if (AudioFileManager.getFormatName(selectFile.name).equals("amr")) {
            fileExt = selectFile.name.substring(selectFile.name.length() - 4);
            recordName = selectFile.name.substring(0, selectFile.name.length() - 4);
        } else if (AudioFileManager.getFormatName(selectFile.name).equals("mp3")) {
            fileExt = selectFile.name.substring(selectFile.name.length() - 4);
            recordName = selectFile.name.substring(0, selectFile.name.length() - 4);
        } else if (AudioFileManager.getFormatName(selectFile.name).equals("3gpp")) {
            fileExt = selectFile.name.substring(selectFile.name.length() - 5);
            recordName = selectFile.name.substring(0, selectFile.name.length() - 5);
        }

        final String oldName = recordName;
        final String ext = fileExt;
        String title = getString(R.string.operation_rename);
        String message = getString(R.string.operation_rename_message);
        EditNameDialog editNameDialog = new EditNameDialog(this, title, oldName, message, new EditNameDialog.EditNameListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm(String newName) {
                // Empty input does nothing. A name with characters AudioFileManager rejects shows
                // save_error and leaves the file unchanged.
                if (!TextUtils.isEmpty(newName)) {
                    boolean invalidName = AudioFileManager.hasInvalidCharacters(newName);
                    if (invalidName) {
                        Toast.makeText(getApplicationContext(),
                                R.string.save_error,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // On success the category's entries are read again from the store and the list
                    // is rebuilt, so the view shows whatever the rename changed there.
                    boolean rename = AudioFileManager.renameRecording(CategoryFileActivity.this, selectFile, newName + ext, currentTheme);
                    if (rename) {
                        if (!categoryFiles.isEmpty()) {
                            categoryFiles.clear();
                        }
                        List<CategoryFileEntry> fileEntries = fileCategoryStore.getAll();
                        for (int i = 0; i < fileEntries.size(); i++) {
                            CategoryFileEntry entry = fileEntries.get(i);
                            if (entry.getCategory().equals(category)) {
                                categoryFiles.add(entry);
                            }
                        }

                        loadFiles(true);
                    }
                }
            }
        });
        editNameDialog.show();
    }

    /**
     * Each call builds a new dialog from the category list, this category's entries and the
     * current selection. multiMode is true from the operation bar and false from the more menu.
     */
    private void showSelectCategoryDialog(AudioFile selectFile, boolean multiMode) {
        categoryDialog = new FileSelectCategoryDialog(this, selectFile.path, multiMode, categories,
                categoryFiles, selectedCategoryFiles, new FileSelectCategoryDialog.CategoryDialogListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onAddCategory() {
                showAddCategoryDialog();
            }

            @Override
            public void onConfirm(String categoryName, boolean isMoved) {
                if (!categoryFiles.isEmpty()) {
                    categoryFiles.clear();
                }
                List<CategoryFileEntry> fileEntries = fileCategoryStore.getAll();
                for (int i = 0; i < fileEntries.size(); i++) {
                    CategoryFileEntry entry = fileEntries.get(i);
                    if (entry.getCategory().equals(category)) {
                        categoryFiles.add(entry);
                    }
                }

                loadFiles(true);
                if (multiSelect) {
                    exitMultiSelect();
                }

                String tip = String.format(getString(R.string.successfully_add_category), categoryName);
                Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onApply() {
                if (!categoryFiles.isEmpty()) {
                    categoryFiles.clear();
                }
                List<CategoryFileEntry> fileEntries = fileCategoryStore.getAll();
                for (int i = 0; i < fileEntries.size(); i++) {
                    CategoryFileEntry entry = fileEntries.get(i);
                    if (entry.getCategory().equals(category)) {
                        categoryFiles.add(entry);
                    }
                }

                loadFiles(true);
                if (multiSelect) {
                    exitMultiSelect();
                }
                Toast.makeText(getApplicationContext(),
                        getString(R.string.category_removed),
                        Toast.LENGTH_SHORT).show();
            }
        });
        categoryDialog.show();
    }

    private void showSortDialog() {
        // Saved mode and direction; they default to date and descending.
        String sortMode = preferences.getString("sort_mode", "date");
        boolean isAscending = preferences.getBoolean("is_ascending", false);
        // The chosen mode and direction are saved and applied at once.
        SortDialog sortDialog = new SortDialog(this, sortMode, isAscending, (newSortMode, newIsAscending) -> {
            applySort(sortMode, newSortMode, newIsAscending);
        });
        sortDialog.show();
    }

    // Operation
    private void toggleSelectAll() {
        selectedFiles.clear();
        selectedCategoryFiles.clear();
        if (selectAllNext) {
            adapter.selectAll(true);
            selectAllNext = false;
            selectedFiles.addAll(files);
            for (AudioFile file : files) {
                selectedCategoryFiles.add(entryOf(file));
            }
        } else {
            adapter.selectAll(false);
            selectAllNext = true;
        }
        updateTitleCount();
        updateOperationButtons();
    }

    /**
     * multiSelect is cleared first because updateToolbarState reads it to restore the normal
     * toolbar. The checked map is emptied before the adapter leaves select mode.
     */
    private void exitMultiSelect() {
        multiSelect = false;
        if (checkedStates.size() > 0) {
            checkedStates.clear();
        }
        if (!selectedFiles.isEmpty()) {
            selectedFiles.clear();
        }
        if (!selectedCategoryFiles.isEmpty()) {
            selectedCategoryFiles.clear();
        }
        adapter.setSelectMode(false, checkedStates);
        updateToolbarState();
        if (!selectAllNext) {
            selectAllNext = true;
        }
        updateOperationBarVisibility();
    }

    /**
     * Any folder in the selection stops the share with an alert before an intent is built. A null
     * intent from ShareIntentBuilder shares nothing, and a missing target activity shows the fail
     * toast.
     */
    private void shareSelected() {
        for (AudioFile file : selectedFiles) {
            if (file.isFolder) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this,
                        currentTheme == 2 ? R.style.LightDialog : R.style.NightDialog);
                builder.setMessage(R.string.error_info_cant_send_folder);
                builder.setPositiveButton(R.string.ok, null);

                builder.create().show();
                return;
            }
        }

        Intent intent = ShareIntentBuilder.createShareIntent(selectedFiles, CategoryFileActivity.this);
        if (intent != null) {
            try {
                startActivityForResult(intent, PermissionConstants.shareRequestCode);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Below API 33 either the read or the write storage permission is enough; from API 33
     * READ_MEDIA_AUDIO is required. When access is missing, the permissions are requested with
     * code 102 and false is returned, so the caller stops. onRequestPermissionsResult continues
     * only the ringtone flow.
     */
    private boolean checkStoragePermission() {
        // Check if we have read or write permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            int writePermission = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (writePermission == PackageManager.PERMISSION_GRANTED ||
                    readPermission == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            ActivityCompat.requestPermissions(this, PermissionConstants.storagePermissions, 102);
        } else {
            int audioPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_MEDIA_AUDIO);
            if (audioPermission == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            ActivityCompat.requestPermissions(this, PermissionConstants.mediaAudioPermissions, 102);
        }
        return false;
    }

    /**
     * Three steps in order: storage permission, then the WRITE_SETTINGS grant, then setAsRingtone
     * for currentItem. Each missing grant sends the user away, and the flow resumes from
     * onRequestPermissionsResult or onActivityResult.
     */
    private void setRingtoneWithPermission() {
        if (checkStoragePermission()) {
            if (Settings.System.canWrite(getApplicationContext())) {
                AudioFileManager.setAsRingtone(this, currentItem);
            } else {
                requestWriteSettings();
            }
        }
    }

    /**
     * Opens the system screen for this package's modify-system-settings grant with request code
     * 136. One app-open ad is skipped first for the return trip.
     */
    private void requestWriteSettings() {
        AdsHelper.getInstance(getApplication()).skipAppOpenAdOnce();
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + this.getPackageName()));
        startActivityForResult(intent, 136);
    }

    /**
     * Persists the choice, then sorts files in memory. loadFiles later rebuilds files in store
     * order.
     */
    private void applySort(String oldSortMode, String newSortMode, boolean isAscending) {
        // Update preferences
        preferences.edit().putString("sort_mode", newSortMode).apply();
        preferences.edit().putBoolean("is_ascending", isAscending).apply();

        sortFiles(newSortMode, isAscending);
    }

    private void sortFiles(String sortMode, boolean isAscending) {
        // An unknown mode leaves the order unchanged but still notifies the adapter.
        switch (sortMode) {
            case "name": {
                FileNameSorter fns = new FileNameSorter();
                if (isAscending) {
                    fns.sortAscending(files);
                } else {
                    fns.sortDescending(files);
                }
            }
            break;
            case "date":
                Collections.sort(files, (a, b) -> compareDate(isAscending, a, b));
                break;
            case "size":
                Collections.sort(files, (a, b) -> compareSize(isAscending, a, b));
                break;
            case "duration":
                Collections.sort(files, (a, b) -> compareDuration(isAscending, a, b));
                break;
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Example with isAscending true: a at 100 and b at 200 gives 1, so a sorts after b and later
     * dates come first. With false the same pair gives -1 and earlier dates come first. Equal
     * dates give 0, and Collections.sort is stable, so such files keep their relative order.
     */
    private static int compareDate(boolean isAscending, AudioFile a, AudioFile b) {
        if (isAscending) {
            if (a.dateModified < b.dateModified) {
                return 1;
            }
        } else {
            if (a.dateModified > b.dateModified) {
                return 1;
            }
        }
        if (a.dateModified == b.dateModified) {
            return 0;
        }
        return -1;
    }

    /**
     * With isAscending true smaller sizes come first: a at 10 and b at 20 gives -1, and 20 against
     * 10 gives 1. false reverses this, and equal sizes give 0.
     */
    private static int compareSize(boolean isAscending, AudioFile a, AudioFile b) {
        if (isAscending) {
            if (a.size > b.size) {
                return 1;
            }
        } else {
            if (a.size < b.size) {
                return 1;
            }
        }
        if (a.size == b.size) {
            return 0;
        }
        return -1;
    }

    /**
     * Same shape as compareSize, applied to duration: ascending puts shorter recordings first.
     */
    private static int compareDuration(boolean isAscending, AudioFile a, AudioFile b) {
        if (isAscending) {
            if (a.duration > b.duration) {
                return 1;
            }
        } else {
            if (a.duration < b.duration) {
                return 1;
            }
        }
        if (a.duration == b.duration) {
            return 0;
        }
        return -1;
    }

    /**
     * Works on singleItems when singleItemMode is set and on selectedFiles otherwise; if that list
     * is empty, nothing is shown. showMoveToRecycler is passed to the dialog, and the dialog's
     * isMoved answer goes to deleteRecordings.
     */
    public void showDeleteDialog(final boolean showMoveToRecycler) {
        if (!(singleItemMode ? singleItems : selectedFiles).isEmpty()) {
            Dialog dialog = new DeleteDialog(this, showMoveToRecycler, new DeleteDialog.DeleteListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm(boolean isMoved) {
                    boolean delete = AudioFileManager.deleteRecordings(CategoryFileActivity.this,
                            singleItemMode ? singleItems : selectedFiles, isMoved);
                    // Only a successful delete rebuilds the list, leaves multi select and resets
                    // single mode. A failed delete leaves all of this state as it was, singleItems
                    // included.
                    if (delete) {
                        if (!categoryFiles.isEmpty()) {
                            categoryFiles.clear();
                        }
                        List<CategoryFileEntry> fileEntries = fileCategoryStore.getAll();
                        for (int i = 0; i < fileEntries.size(); i++) {
                            CategoryFileEntry entry = fileEntries.get(i);
                            if (entry.getCategory().equals(category)) {
                                categoryFiles.add(entry);
                            }
                        }

                        loadFiles(true);
                        if (multiSelect) {
                            exitMultiSelect();
                        }
                        if (singleItemMode) {
                            singleItemMode = false;
                            if (!singleItems.isEmpty()) {
                                singleItems.clear();
                            }
                        }
                    }
                }
            });

            // Back dismisses it without deleting anything.
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 136 is the write settings request
        if (requestCode == 136) {
            // After the system write-settings screen the permission is checked again. The pending
            // ringtone is set for currentItem only when it is now granted.
            boolean canWriteFlag = Settings.System.canWrite(this.getApplicationContext());
            if (canWriteFlag && currentItem != null) {
                applyPendingAction(currentItem);
            }
        } else if (requestCode == PermissionConstants.playerRequestCode && resultCode == RESULT_OK) {
            // The player renamed or deleted the recording: reload this category's entries.
            categoryFiles.clear();
            // Same store re-read as after a rename or delete, since the player may have changed
            // entries for this category.
            for (CategoryFileEntry entry : fileCategoryStore.getAll()) {
                if (entry.getCategory().equals(category)) {
                    categoryFiles.add(entry);
                }
            }
            loadFiles(true);
        } else if (requestCode == PermissionConstants.shareRequestCode) {
            // Any reply to the share request ends multi select, whatever the result code.
            if (multiSelect) {
                exitMultiSelect();
            }
        }
    }

    /**
     * Sets the ringtone, then leaves multi select if it is active.
     */
    private void applyPendingAction(AudioFile selectFile) {
        AudioFileManager.setAsRingtone(this, selectFile);
        if (multiSelect) {
            exitMultiSelect();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,
                permissions,
                grantResults);

        // Only code 102 is handled, the request made by checkStoragePermission.
        switch (requestCode) {
            case 102:
                // Walks the results in order and stops at the first denial, which shows a
                // non-cancelable dialog. Each grant before it checks waitingWriteSettings, which
                // is cleared on first use, so write settings is requested at most once. Example:
                // [granted, denied] requests write settings at index 0 when waiting, then shows
                // the dialog at index 1.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        final int index = i;
                        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                                currentTheme == 2 ? R.style.LightDialog : R.style.NightDialog);
                        builder.setTitle(getString(R.string.tip));
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setMessage(getString(R.string.storage_or_read_permission));
                        builder.setPositiveButton(getString(R.string.ok),
                                (dialog, which) -> handlePermissionOk(permissions, index, dialog, which));
                        builder.setNegativeButton(getString(R.string.cancel),
                                (dialog, which) -> cancelDialog(dialog, which));
                        builder.setCancelable(false);

                        builder.create().show();
                        // Leaves the for loop; the switch then ends at its own break.
                        break;
                    }

                    if (waitingWriteSettings) {
                        requestWriteSettings();
                        waitingWriteSettings = false;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * When shouldShowRequestPermissionRationale is false, the user is sent to the app's permission
     * settings, or to the app details screen when no permission intent is returned, and one
     * app-open ad is skipped for the return. Otherwise the permission flow restarts through
     * setRingtoneWithPermission, whichever action first asked.
     */
    private void handlePermissionOk(String[] permissions, int index, DialogInterface dialog, int which) {
        boolean shouldShowRequestPermissionRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[index]);
        if (!shouldShowRequestPermissionRationale) {
            dialog.dismiss();
            AdsHelper.getInstance(getApplication()).skipAppOpenAdOnce();
            Intent intent = SettingsIntents.getPermissionSettingsIntent(this);
            if (intent == null) {
                intent = SettingsIntents.getAppDetailsSettingsIntent(this);
            }
            startActivity(intent);
        } else {
            dialog.dismiss();
            setRingtoneWithPermission();
        }
    }

    /**
     * Cancel only closes the dialog; nothing is retried.
     */
    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
