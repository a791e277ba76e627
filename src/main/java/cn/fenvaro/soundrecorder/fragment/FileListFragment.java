/*
 * Lists recorded audio files for a recorder screen, either every audio file in the recorder folder
 * or only the files assigned to one category, optionally filtered by a search keyword. A
 * RecordingPresenter drives reloads through the RecordingListView callbacks, loadDirectory starts
 * a LoadFilesTask on a background thread, and its onPostExecute copies the result into fileList,
 * sorts it by the saved preference and updates the count and empty views. Selection state lives in
 * a static position-to-boolean map that FileListAdapter, the presenter and the fragment all read
 * and write. Item actions (rename, share, delete, category, ringtone, voice change) run through
 * per-item dialogs and call back into the presenter.
 */
package cn.fenvaro.soundrecorder.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.activity.PlaySoundRecordActivity;
import cn.fenvaro.soundrecorder.dialog.AddCategoryDialog;
import cn.fenvaro.soundrecorder.dialog.DetailsDialog;
import cn.fenvaro.soundrecorder.dialog.FileListSelectCategoryDialog;
import cn.fenvaro.soundrecorder.dialog.FileSelectCategoryDialog;
import cn.fenvaro.soundrecorder.dialog.ItemMoreDialog;
import cn.fenvaro.soundrecorder.recordermanger.RecorderManager;

import com.fenvaro.basscutter.CutterActivity;
import com.fenvaro.promotion.ads.helper.AdsHelper;

import database.CategoryFileStore;
import database.CategoryStore;


import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import entity.CategoryEntity;
import entity.CategoryFileEntry;

import recorder.list.AppSettings;
import recorder.list.AudioFile;
import recorder.list.FileSorter;
import recorder.list.FileUtils;
import recorder.list.RecordingListView;
import recorder.list.RecordingPresenter;

import tools.audio.sound.voice.recorder.R;

import app.util.AdGatedLauncher;
import app.util.AudioFileManager;
import app.util.EditTextHelper;
import app.util.FileNameSorter;
import app.util.PermissionConstants;
import app.util.SettingsIntents;
import app.util.TextFormatter;

/**
 * Acts as the view for RecordingPresenter, as the back-press handler for MainActivity and as the
 * click listener for the category row and the share and delete buttons. Views must be found
 * (onActivityCreated) before setupFragment runs, because setupFragment wires listeners and the
 * adapter onto them.
 */
public class FileListFragment extends Fragment implements RecordingListView, MainActivity.BackPressHandler, View.OnClickListener {
    /**
     * Static and keyed by adapter position, so it outlives a single adapter instance;
     * FileListAdapter's constructor replaces it, onDestroy clears and nulls it, and
     * getSelectionMap recreates it lazily when it is null.
     */
    private static HashMap<Integer, Boolean> selectionMap;
    /**
     * Category list read from CategoryStore and reversed from the store's order; it feeds both
     * category dialogs and is re-read after every category insert.
     */
    private List<CategoryEntity> categories = new ArrayList<>();
    /**
     * File-to-category assignments; LoadFilesTask scans it for entries whose category name equals
     * selectedCategory when a single category is chosen.
     */
    private List<CategoryFileEntry> categoryEntries = new ArrayList<>();
    /**
     * fileList is the list handed to the adapter in initAdapter, so it has to be changed in place.
     * Assigning a new list would leave the adapter showing the old one. loadedFiles takes the
     * background load's result and is copied into fileList, both on the UI thread.
     */
    public ArrayList<AudioFile> fileList = new ArrayList<>();
    public ArrayList<AudioFile> loadedFiles = new ArrayList<>();
    protected SharedPreferences sharedPreferences;
    /**
     * Kept so setSearchFilter can cancel a load still in progress before starting another one.
     */
    private AsyncTask<File, Void, List<AudioFile>> loadTask;
    private ArrayAdapter<AudioFile> adapter;
    private RecordingPresenter presenter;
    private View rootView;
    private ListView listView;
    private FrameLayout emptyLayout;
    private LinearLayout emptyView, sdUnavailableView, categoryLayout, topLayout;
    private ImageView shareButton, deleteButton;
    private LinearLayout operationBar;
    private TextView recordNumView, categoryText;
    private Context context;
    private MainActivity activity;
    private SaveCutterReceiver saveReceiver;
    private FileListSelectCategoryDialog fileListCategoryDialog;
    private FileSelectCategoryDialog fileCategoryDialog;
    /**
     * allCategories and selectedCategory move together: allCategories true pairs with an empty
     * selectedCategory and the "all" label, false pairs with the chosen category's name.
     */
    private boolean allCategories = true;
    private String selectedCategory = "";
    /**
     * Set before a reload that should end selection mode; onPostExecute checks it, calls
     * exitSelectionMode and clears it.
     */
    private boolean needsReload = false;
    /**
     * Cleared on the first non-empty load result, so the activity's selection-mode call with 1 is
     * made from onPostExecute at most once per fragment.
     */
    private boolean firstLoad = true;
    /**
     * Mirrors setUserVisibleHint; exitSelectionMode and onPostExecute only change the activity's
     * selection-mode state and options menu while the fragment is visible.
     */
    private boolean visibleToUser = false;
    private boolean searching = false;
    private String searchKeyword;
    /**
     * pendingWritePermission marks that a ringtone request is waiting on permissions, and
     * pendingItem holds the file that performPendingAction will pass to the presenter.
     */
    private boolean pendingWritePermission = false;
    private AudioFile pendingItem;
    /**
     * Derived in onKeyboardLayoutChanged from window height changes; read before opening the
     * player, the item menu and after a cutter save to hide the soft keyboard first.
     */
    private boolean keyboardVisible = false;
    private int lastWindowHeight;

    /**
     * Opens the category filter dialog; choosing a category changes the filter state and reloads,
     * and adding a category returns to this same dialog with the refreshed list.
     */
    private void showCategoryDialog() {
        fileListCategoryDialog = new FileListSelectCategoryDialog(context, allCategories, selectedCategory, categories,
                new FileListSelectCategoryDialog.SelectCategoryListener() {
                    @Override
                    public void onCategorySelected(boolean isAllCategory, String categoryName) {
                        // The "all" choice resets selectedCategory to empty so LoadFilesTask lists
                        // the whole directory instead of matching category entries.
                        if (isAllCategory) {
                            if (!allCategories) allCategories = true;
                            selectedCategory = "";
                            categoryText.setText(getString(R.string.all));
                        } else {
                            if (allCategories) allCategories = false;
                            selectedCategory = categoryName;
                            categoryText.setText(categoryName);
                        }
                        // needsReload is set so the result of this reload also ends any selection,
                        // since positions in the old selection map no longer match the filtered
                        // list.
                        if (presenter != null) {
                            needsReload = true;
                            presenter.reload(false);
                        }
                    }

                    @Override
                    public void onAddCategory() {
                        // The add-category dialog is shown on top; after confirm or cancel the
                        // filter dialog is shown again so the user returns to picking a category.
                        new AddCategoryDialog(context, getString(R.string.add_category), "", new AddCategoryDialog.AddCategoryListener() {
                            @Override
                            public void onConfirm(String text) {
                                CategoryEntity categoryEntity = new CategoryEntity();
                                categoryEntity.setName(text);
                                CategoryStore store = CategoryStore.getInstance(context);
                                store.insert(categoryEntity);
                                // Inserts first, then re-reads the full list and reverses it the
                                // same way initAdapter does, so the new category appears in the
                                // same order the dialogs always use.
                                if (!categories.isEmpty()) categories.clear();
                                categories = store.getAll();
                                Collections.reverse(categories);
                                // The filter dialog instance is reused and fed the new list rather
                                // than rebuilt, keeping its current all/selected state.
                                if (fileListCategoryDialog != null) {
                                    fileListCategoryDialog.refreshCategories(categories);
                                    fileListCategoryDialog.show();
                                }
                            }

                            @Override
                            public void onCancel() {
                                if (fileListCategoryDialog != null) fileListCategoryDialog.show();
                            }
                        }).show();
                    }
                });
        fileListCategoryDialog.show();
    }

    /**
     * One-time wiring after the views exist. Order matters: the receiver and preferences come
     * first, initAdapter must create the presenter before updateEmptyState, because
     * updateEmptyState asks the presenter to reload.
     */
    private void setupFragment() {
        // Without an attached context and activity nothing is wired, and later calls that use
        // presenter see it as null and do nothing.
        if (getContext() == null) return;
        if (getActivity() == null) return;
        context = getContext();
        activity = (MainActivity) getActivity();
        saveReceiver = new SaveCutterReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("save_cutter_record_broadcast");
        // Listens for the cutter's save broadcast on the activity; the same activity unregisters
        // it in onDestroy. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(activity, saveReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Observes global layout on the activity's decor view so keyboard visibility can be
        // tracked for the whole window.
        registerLayoutListener(activity.getWindow().getDecorView());
        initAdapter();
        // Shows the storage-unavailable page when storage is missing, and otherwise triggers the
        // first load through the presenter.
        updateEmptyState();
        categoryLayout.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    /**
     * Reads every view the fragment uses from rootView; must run after onCreateView has inflated
     * it.
     */
    private void findViews() {
        topLayout = rootView.findViewById(R.id.ll_top_layout);
        recordNumView = rootView.findViewById(R.id.tv_record_num);
        categoryLayout = rootView.findViewById(R.id.ll_category);
        categoryText = rootView.findViewById(R.id.tv_category);
        listView = rootView.findViewById(R.id.file_path_list);
        emptyLayout = rootView.findViewById(R.id.fl_empty_layout);
        emptyView = rootView.findViewById(R.id.ll_empty_view);
        sdUnavailableView = rootView.findViewById(R.id.ll_sd_not_available_page);
        operationBar = rootView.findViewById(R.id.file_list_ll_operation_bar);
        shareButton = rootView.findViewById(R.id.file_list_iv_share);
        deleteButton = rootView.findViewById(R.id.file_list_iv_delete);
    }

    /**
     * Returns true when the needed read access is held; otherwise starts a system permission
     * request with code 102 and returns false, and the flow resumes in onRequestPermissionsResult.
     * Below Android 13 the legacy storage pair is checked; from Android 13 on, READ_MEDIA_AUDIO
     * is.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            int writeStorage = ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
            int readStorage = ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE");
            // The request is made only when both the write and the read permission are missing;
            // holding either one lets the method return true.
            if (writeStorage != PackageManager.PERMISSION_GRANTED && readStorage != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = PermissionConstants.storagePermissions;
                ActivityCompat.requestPermissions(activity, permissions, 102);
                return false;
            }
        } else if (ContextCompat.checkSelfPermission(context, "android.permission.READ_MEDIA_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = PermissionConstants.mediaAudioPermissions;
            ActivityCompat.requestPermissions(activity, permissions, 102);
            return false;
        }
        return true;
    }

    /**
     * Runs from the explanation dialog's OK button for the denied permission at index. When the
     * system would not show a rationale, asking again would not prompt, so the app's settings
     * screen is opened instead; otherwise the permission is requested again through the ringtone
     * flow.
     */
    private void onPermissionDialogAction(String[] permissions, int index, DialogInterface dialogInterface, int which) {
        boolean isRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[index]);
        if (!isRationale) {
            dialogInterface.dismiss();
            // Called before leaving the app for the settings screen, just as openWriteSettings
            // does.
            AdsHelper.getInstance(activity.getApplication()).skipAppOpenAdOnce();
            Intent intent = SettingsIntents.getPermissionSettingsIntent(activity);
            // Falls back to the general app-details settings screen when no permission-specific
            // settings intent is available.
            if (intent == null) intent = SettingsIntents.getAppDetailsSettingsIntent(activity);
            startActivity(intent);
        } else {
            dialogInterface.dismiss();
            requestWritePermission();
        }
    }

    /**
     * UI-thread half of onRecordsUpdated: refreshes category assignments only when records
     * changed, then re-checks storage, which also reloads the list.
     */
    private void onRecordsChanged(boolean isUpdated) {
        if (isUpdated)
            categoryEntries = CategoryFileStore.getInstance(context).getAll();
        updateEmptyState();
    }

    // Tracks soft keyboard visibility from changes of the visible window height.
    private void onKeyboardLayoutChanged(View decorView) {
        Rect rect = new Rect();
        decorView.getWindowVisibleDisplayFrame(rect);
        int bottomVisible = rect.height();
        // The first layout pass only records a baseline height. Later, a drop of more than 200
        // pixels counts as the keyboard opening and a rise of more than 200 as it closing; for
        // example 1800 to 1100 sets keyboardVisible, then 1100 back to 1800 clears it. Smaller
        // changes keep the old baseline.
        if (lastWindowHeight == 0) {
            lastWindowHeight = bottomVisible;
        } else if (lastWindowHeight - bottomVisible > 200) {
            lastWindowHeight = bottomVisible;
            if (!keyboardVisible) keyboardVisible = true;
        } else if (bottomVisible - lastWindowHeight > 200) {
            lastWindowHeight = bottomVisible;
            if (keyboardVisible) keyboardVisible = false;
        }
    }

    /**
     * Returns 1, 0 or -1 for Collections.sort. With ascending true the longer recording sorts
     * later, with ascending false earlier. Example: durations 5000 and 3000 with ascending true
     * give 1, so the 3000 one comes first.
     */
    private static int compareByDuration(boolean ascending, AudioFile file1, AudioFile file2) {
        if (ascending) {
            if (file1.duration > file2.duration) return 1;
        } else {
            if (file1.duration < file2.duration) return 1;
        }
        if (file1.duration == file2.duration) return 0;
        return -1;
    }

    /**
     * Same scheme as compareByDuration but on size: with ascending true, smaller files come first.
     */
    private static int compareBySize(boolean ascending, AudioFile file1, AudioFile file2) {
        if (ascending) {
            if (file1.size > file2.size) return 1;
        } else {
            if (file1.size < file2.size) return 1;
        }
        if (file1.size == file2.size) return 0;
        return -1;
    }

    /**
     * Unlike size and duration, with ascending true the newer file sorts first. Example: with
     * dateModified values 100 and 200 and ascending true, compare(100, 200) returns 1, so the file
     * at 200 comes first.
     */
    private static int compareByDate(boolean ascending, AudioFile file1, AudioFile file2) {
        if (ascending) {
            if (file1.dateModified < file2.dateModified) return 1;
        } else {
            if (file1.dateModified > file2.dateModified) return 1;
        }
        if (file1.dateModified == file2.dateModified) return 0;
        return -1;
    }

    private static void cancelDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }

    /**
     * Sends the user to the system screen that grants modifying system settings, which setting a
     * ringtone needs; the app-open ad is skipped once first because the app goes to the
     * background.
     */
    private void openWriteSettings() {
        AdsHelper.getInstance(activity.getApplication()).skipAppOpenAdOnce();
        // The package URI makes the settings screen open on this app's entry. The result comes
        // back to MainActivity with request code 136.
        Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
        permissionIntent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(permissionIntent, 136);
    }

    /**
     * Enables share and delete only while at least one item is selected, dimming them to half
     * opacity otherwise; the isEnabled checks skip redundant updates.
     */
    private void updateOperationBar() {
        if (presenter == null) return;
        List<AudioFile> selectedItems = presenter.getSelectedItems();
        if (selectedItems.isEmpty()) {
            if (shareButton.isEnabled()) {
                shareButton.setEnabled(false);
                shareButton.setAlpha(0.5f);
            }
            if (deleteButton.isEnabled()) {
                deleteButton.setEnabled(false);
                deleteButton.setAlpha(0.5f);
            }
        } else {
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

    /**
     * Loads category data, creates the presenter on the list view and binds an adapter over
     * fileList itself, which is why fileList must only be changed in place.
     */
    private void initAdapter() {
        categories = CategoryStore.getInstance(context).getAll();
        Collections.reverse(categories);
        categoryEntries = CategoryFileStore.getInstance(context).getAll();
        presenter = new RecordingPresenter(this, listView);
        // A failure to set the recorder folder is printed and ignored, so the presenter is still
        // put in view mode and the adapter is still attached.
        try {
            presenter.setFolderPath(RecorderManager.soundRecorderDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        presenter.setViewMode(RecordingPresenter.PickMode.View);
        // Building the adapter also resets the static selection map to a new empty map.
        adapter = new FileListAdapter(activity, activity.getApplicationContext(), R.layout.item_files_layout, fileList, presenter, itemMoreClickListener);
        listView.setAdapter(adapter);
    }

    /**
     * Ringtone path: storage permission first, then write-settings access, then the pending
     * action. When storage permission has to be requested, pendingWritePermission lets
     * onRequestPermissionsResult continue the flow.
     */
    private void requestWritePermission() {
        if (checkStoragePermission()) {
            if (Settings.System.canWrite(activity.getApplicationContext())) {
                performPendingAction();
            } else {
                openWriteSettings();
            }
        }
    }

    /**
     * Add-category dialog opened from the per-file category dialog; it mirrors the one in
     * showCategoryDialog but refreshes and reshows fileCategoryDialog instead.
     */
    private void showAddCategoryDialogForFile() {
        new AddCategoryDialog(context, getString(R.string.add_category), "", new AddCategoryDialog.AddCategoryListener() {
            @Override
            public void onConfirm(String text) {
                CategoryEntity categoryEntity = new CategoryEntity();
                categoryEntity.setName(text);
                CategoryStore store = CategoryStore.getInstance(context);
                store.insert(categoryEntity);
                if (!categories.isEmpty()) categories.clear();
                categories = store.getAll();
                Collections.reverse(categories);
                if (fileCategoryDialog != null) {
                    fileCategoryDialog.updateCategories(categories);
                    fileCategoryDialog.show();
                }
            }

            @Override
            public void onCancel() {
                if (fileCategoryDialog != null) fileCategoryDialog.show();
            }
        }).show();
    }

    /**
     * Shows the empty placeholder and hides the list, or the reverse; the null checks cover calls
     * that arrive before findViews has run.
     */
    private void setEmptyViewVisible(boolean visible) {
        if (emptyView != null) {
            emptyLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (listView != null) {
            if (!visible) {
                if (listView.getVisibility() == View.GONE)
                    listView.setVisibility(View.VISIBLE);
            } else {
                if (listView.getVisibility() == View.VISIBLE)
                    listView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Entering selection mode hides the tab layout and top bar, shows the operation bar and turns
     * search mode off; leaving restores the tabs and top bar, while exitSelectionMode hides the
     * operation bar. position is the item that started the mode, or -1 when none.
     */
    @Override
    public void setSelectionMode(boolean enabled, int position) {
        if (enabled) {
            activity.setTabLayoutHidden(true);
            if (operationBar.getVisibility() == View.GONE) operationBar.setVisibility(View.VISIBLE);
            if (topLayout.getVisibility() == View.VISIBLE) topLayout.setVisibility(View.GONE);
            activity.setSearchMode(false, false, false);
        } else {
            activity.setTabLayoutHidden(false);
            if (topLayout.getVisibility() == View.GONE) topLayout.setVisibility(View.VISIBLE);
        }
        // The adapter toggles the starting item or syncs the presenter from the map, then redraws
        // rows with or without checkboxes.
        if (adapter != null) {
            ((FileListAdapter) adapter).setSelectionMode(enabled, position, fileList.size());
            if (enabled) updateOperationBar();
        }
    }

    /**
     * Presenter callback that starts an asynchronous load of directoryPath; returns false without
     * loading when the path is missing or not a directory. sorter is not used here, since sorting
     * happens after the load through applySavedSort.
     */
    @Override
    public boolean loadDirectory(String directoryPath, FileSorter sorter, boolean refreshCategories) {
        File file = new File(directoryPath);
        if (file.exists() && file.isDirectory()) {
            if (refreshCategories) categoryEntries = CategoryFileStore.getInstance(context).getAll();
            // Only loadedFiles is cleared here; fileList keeps showing the previous result until
            // onPostExecute replaces it.
            if (loadedFiles != null) loadedFiles.clear();
            loadTask = new LoadFilesTask(this).execute(file);
            return true;
        }
        return false;
    }

    /**
     * Sorts fileList in place by one of four keys and redraws. Per compareByDate, the default
     * saved mode "date" with ascending false puts the older file first: for dates 100 and 200,
     * compare(200, 100) returns 1, so 100 comes first.
     */
    public void sortRecords(String sortType, boolean ascending) {
        switch (sortType) {
            case "size":
                Collections.sort(fileList, (f1, f2) -> compareBySize(ascending, f1, f2));
                break;
            case "date":
                Collections.sort(fileList, (f1, f2) -> compareByDate(ascending, f1, f2));
                break;
            case "duration":
                Collections.sort(fileList, (f1, f2) -> compareByDuration(ascending, f1, f2));
                break;
            // Name ordering is left to FileNameSorter, which works on the same list in place.
            case "name":
                FileNameSorter nameSorter = new FileNameSorter();
                if (ascending) nameSorter.sortAscending(fileList);
                else nameSorter.sortDescending(fileList);
                break;
            // An unknown sort key leaves the order unchanged, but the adapter is still notified.
            default:
                break;
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Outside selection mode a tap opens the player for that recording; inside selection mode it
     * flips the row's checked state.
     */
    @Override
    public void onItemClick(AudioFile audioFile, int position) {
        if (!((FileListAdapter) adapter).isSelectionMode()) {
            if (keyboardVisible) EditTextHelper.hideKeyboard(rootView);
            Intent intent = new Intent(activity, PlaySoundRecordActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("fileInfo", audioFile);
            intent.putExtras(bundle);
            // The file travels as a Serializable under the "fileInfo" key, and the launch goes
            // through AdGatedLauncher with the player request code so the result returns to the
            // activity.
            AdGatedLauncher.startForResultWithAd(activity, intent, PermissionConstants.playerRequestCode);
        } else {
            ((FileListAdapter) adapter).toggleSelection(position, fileList.size());
            updateOperationBar();
            adapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public void pickItem(AudioFile audioFile) {
    }

    /**
     * Bounds-checked access for the presenter: a position below 0 or at fileList.size() yields
     * null, as does any position on an empty list.
     */
    @Override
    public AudioFile getItem(int position) {
        if (position < 0 || position > fileList.size() - 1) return null;
        return fileList.get(position);
    }

    /**
     * Lets the presenter and onRecordsUpdated post work to the main thread through the hosting
     * activity.
     */
    @Override
    public void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    /**
     * Second half of the ringtone flow, reached once both permission steps are satisfied; it uses
     * the file saved in pendingItem.
     */
    public void performPendingAction() {
        if (presenter != null) {
            presenter.setAsRingtone(activity, pendingItem);
        }
    }

    /**
     * Reads the stored sort key and direction, defaulting to date with ascending false when
     * nothing has been saved.
     */
    public void applySavedSort() {
        sortRecords(sharedPreferences.getString("sort_mode", "date"), sharedPreferences.getBoolean("is_ascending", false));
    }

    public void showRenameDialog() {
        if (presenter != null) {
            presenter.showRenameDialog(activity, activity.resolvedTheme);
        }
    }

    public void startDeleteMode(boolean showMoveOption) {
        if (presenter != null) {
            presenter.deleteSelected(showMoveOption);
        }
    }

    public void shareSelected() {
        if (presenter != null) {
            presenter.shareFiles(context, activity.resolvedTheme);
        }
    }

    /**
     * Restores the activity's tab layout and menus, hides the operation bar, clears the
     * presenter's selection against the shared map and finally switches the adapter out of
     * selection mode.
     */
    public void exitSelectionMode() {
        if (presenter != null) {
            activity.setTabLayoutHidden(false);
            // The count is sent from the presenter's selection before clearSelection runs below.
            activity.setSelectedCount(presenter.getSelectedItems().size());
            // While searching, the activity is put back into search mode; otherwise its
            // selection-mode call gets 0 for an empty list and 1 for a non-empty one, only when
            // the fragment is visible.
            if (searching) {
                activity.setSearchMode(true, false, false);
            } else if (visibleToUser) {
                if (fileList.isEmpty()) {
                    activity.setSelectionMode(0, false);
                } else {
                    activity.setSelectionMode(1, false);
                }
                activity.invalidateOptionsMenu();
            }
            if (operationBar.getVisibility() == View.VISIBLE)
                operationBar.setVisibility(View.GONE);
            presenter.clearSelection(FileListAdapter.getSelectionMap());
            setSelectionMode(false, -1);
        }
    }

    /**
     * Re-reads categories after they were edited elsewhere. If the selected category has
     * disappeared, the filter falls back to all; for example with "Work" selected and then
     * deleted, no name matches, so allCategories becomes true and the label reads the "all" text.
     */
    public void refreshCategories() {
        categories = CategoryStore.getInstance(context).getAll();
        Collections.reverse(categories);
        if (!allCategories) {
            allCategories = true;
            for (int i = 0; i < categories.size(); i++) {
                if (categories.get(i).getName().equals(selectedCategory)) {
                    allCategories = false;
                    break;
                }
            }
            if (allCategories) {
                selectedCategory = "";
                categoryText.setText(getString(R.string.all));
            }
        }
        // Assignments are re-read as well, and needsReload makes the following reload end any
        // selection.
        categoryEntries = CategoryFileStore.getInstance(context).getAll();
        needsReload = true;
        if (presenter != null) presenter.reload(false);
    }

    /**
     * Shows the storage-unavailable page when storage is missing and reloads the list only when it
     * is available, so no load is attempted without storage.
     */
    public void updateEmptyState() {
        boolean sdAvailable = FileUtils.isStorageAvailable();
        if (rootView != null) {
            emptyLayout.setVisibility(sdAvailable ? View.GONE : View.VISIBLE);
            sdUnavailableView.setVisibility(sdAvailable ? View.GONE : View.VISIBLE);
        }
        if (sdAvailable && presenter != null) {
            presenter.reload(false);
        }
    }

    /**
     * Asks the presenter to reload, passing true where the other reload calls in this class pass
     * false.
     */
    public void reloadRecords() {
        if (presenter != null) {
            presenter.reload(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragmnet_files, container, false);
        return rootView;
    }

    /**
     * Views are looked up before setupFragment because setupFragment attaches listeners and the
     * adapter to them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViews();
        setupFragment();
    }

    /**
     * Category row opens the filter dialog; share and delete act on the current multi-selection,
     * with delete passing true like the item menu's delete.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_category:
                showCategoryDialog();
                break;
            case R.id.file_list_iv_share:
                shareSelected();
                break;
            case R.id.file_list_iv_delete:
                startDeleteMode(true);
                break;
        }
    }

    /**
     * Drops the static selection map, dismisses any open category dialogs, unregisters the save
     * receiver from the activity it was registered on and drops the presenter.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (selectionMap != null) {
            selectionMap.clear();
            selectionMap = null;
        }
        if (fileListCategoryDialog != null) {
            if (fileListCategoryDialog.isShowing()) fileListCategoryDialog.dismiss();
            fileListCategoryDialog = null;
        }
        if (fileCategoryDialog != null) {
            if (fileCategoryDialog.isShowing()) fileCategoryDialog.dismiss();
            fileCategoryDialog = null;
        }
        if (saveReceiver != null) {
            activity.unregisterReceiver(saveReceiver);
            saveReceiver = null;
        }
        if (presenter != null) presenter = null;
    }

    /**
     * Handles only request code 102, the code both storage requests use.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (102 == requestCode) {
            // A grant while a ringtone request is pending sets the ringtone when write-settings
            // access is already held, and otherwise moves on to the write-settings screen, once.
            // The flag is then cleared, so further grants in the same result do not act again.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingWritePermission) {
                        if (Settings.System.canWrite(activity.getApplicationContext())) {
                            performPendingAction();
                        } else {
                            openWriteSettings();
                        }
                        pendingWritePermission = false;
                    }
                    continue;
                }
                // The first denied entry gets an explanation dialog, themed light when the
                // activity's resolvedTheme is 2 and night otherwise, and the method returns right
                // after, so at most one dialog appears per result.
                AlertDialog.Builder explanationDialog = new AlertDialog.Builder(activity, activity.resolvedTheme == 2 ? R.style.LightDialog : R.style.NightDialog);
                explanationDialog.setTitle(getString(R.string.tip));
                explanationDialog.setIcon(R.mipmap.ic_launcher);
                explanationDialog.setMessage(getString(R.string.storage_or_read_permission));
                // Copied to a local so the lambda can capture which permission was denied.
                int index = i;
                explanationDialog.setPositiveButton(getString(R.string.ok),
                        (dialogInterface, which) -> onPermissionDialogAction(permissions, index, dialogInterface, which));
                explanationDialog.setNegativeButton(getString(R.string.cancel), (dialogInterface, which) -> cancelDialog(dialogInterface, which));
                explanationDialog.setCancelable(false);
                explanationDialog.create().show();
                return;
            }
        }
    }

    /**
     * Always returns true, so the fragment consumes back presses: in multi-select mode it leaves
     * selection, otherwise it moves the view pager to its first page.
     */
    @Override
    public boolean handleBackPress() {
        if (activity != null) {
            if (activity.isMultiSelectMode()) {
                exitSelectionMode();
            } else {
                activity.getViewPager().setCurrentItem(0);
            }
        }
        return true;
    }

    /**
     * Called after a presenter operation; when a reload follows, selection is ended by
     * onPostExecute through needsReload instead of right away.
     */
    @Override
    public void onDone(boolean afterReload) {
        if (afterReload) {
            needsReload = true;
        } else {
            // Otherwise selection ends now.
            exitSelectionMode();
        }
    }

    /**
     * Cancels a load in progress so its stale result is not delivered, then stores the search
     * state that LoadFilesTask reads and reloads with needsReload set.
     */
    public void setSearchFilter(boolean enabled, String query) {
        if (loadTask != null) loadTask.cancel(true);
        searching = enabled;
        searchKeyword = query;
        if (presenter != null) {
            needsReload = true;
            presenter.reload(false);
        }
    }

    /**
     * Works as select-all or deselect-all: when the presenter already holds as many selected items
     * as fileList has, every position is set false, otherwise every position is set true.
     */
    public void selectAll() {
        if (fileList != null) {
            for (int i = 0; i < fileList.size(); i++) {
                if (fileList.size() == presenter.getSelectedItems().size()) {
                    selectionMap.put(i, false);
                } else {
                    selectionMap.put(i, true);
                }
            }
            if (adapter != null) {
                // The map is written back through the adapter's setter and the rows are redrawn
                // before the presenter is synced from it below.
                FileListAdapter.setSelectionMap(selectionMap);
                adapter.notifyDataSetChanged();
            }
        }
        if (presenter != null) {
            presenter.selectFromMap(FileListAdapter.getSelectionMap());
            activity.setSelectedCount(presenter.getSelectedItems().size());
            // The second argument tells the activity whether every item is now selected.
            activity.setSelectionMode(2, fileList.size() == presenter.getSelectedItems().size());
            activity.invalidateOptionsMenu();
        }
        updateOperationBar();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
    }

    /**
     * The listener stays on the decor view's tree observer; each layout pass re-measures the
     * visible frame.
     */
    private void registerLayoutListener(View decorView) {
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(() -> onKeyboardLayoutChanged(decorView));
    }

    /**
     * The presenter may report from another thread, so the handling is posted to the UI thread.
     */
    @Override
    public void onRecordsUpdated(boolean isUpdated) {
        runOnUiThread(() -> onRecordsChanged(isUpdated));
    }

    /**
     * Reacts to the cutter's save broadcast by reloading the list with needsReload set, then hides
     * the keyboard 200 ms later if it is still tracked as visible.
     */
    private class SaveCutterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            needsReload = true;
            updateEmptyState();
            // The Handler binds to the main looper, since broadcasts to a receiver registered this
            // way are delivered on the main thread.
            new Handler().postDelayed(() -> refreshAfterSave(), 200L);
        }

        private void refreshAfterSave() {
            if (keyboardVisible) EditTextHelper.hideKeyboard(rootView);
        }
    }

    /**
     * Binds AudioFile rows over the fragment's fileList and holds the selection-mode flag; checked
     * states live in the fragment's static selectionMap, which this adapter reads and updates.
     */
    public static class FileListAdapter extends ArrayAdapter<AudioFile> {
        private MainActivity activity;
        private RecordingPresenter presenter;
        private int lastPosition = -1;
        private boolean selectionMode;
        private OnItemMoreClickListener itemMoreListener;

        public FileListAdapter(MainActivity activity, Context context, int itemLayoutId, List<AudioFile> items, RecordingPresenter presenter, OnItemMoreClickListener moreListener) {
            super(context, itemLayoutId, items);
            this.activity = activity;
            // Every new adapter starts with an empty selection, replacing any map left by an
            // earlier one.
            selectionMap = new HashMap<>();
            this.presenter = presenter;
            this.itemMoreListener = moreListener;
        }

        /**
         * Never returns null: a missing map is recreated empty, for example after onDestroy has
         * nulled it.
         */
        public static HashMap<Integer, Boolean> getSelectionMap() {
            if (selectionMap == null) selectionMap = new HashMap<>();
            return selectionMap;
        }

        private void onMoreClicked(int position, View view) {
            itemMoreListener.onItemMore(view, presenter.getItemAt(position), position);
        }

        /**
         * Strips the extension to get the name the cutter receives: "memo.mp3" loses 4 characters
         * and becomes "memo", while a name whose format is reported as "3gpp" loses 5, so
         * "memo.3gpp" becomes "memo".
         */
        private void openCutter(AudioFile audioFile, View anchor) {
            String fileName = audioFile.name.substring(0, audioFile.name.length() - 4);
            if (audioFile.name.contains("3gpp")) {
                String formatName = AudioFileManager.getFormatName(audioFile.name);
                if (formatName.equals("3gpp")) {
                    fileName = audioFile.name.substring(0, audioFile.name.length() - 5);
                }
            }
            CutterActivity.Companion.start(activity, fileName, audioFile.path);
        }

        /**
         * Rows are read through the presenter's getItemAt, and views are recycled through a
         * ViewHolder stored as the row's tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AudioFile audioFile = presenter.getItemAt(position);
            ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_files_layout, parent, false);
                holder.icon = convertView.findViewById(R.id.iv_icon);
                holder.nameText = convertView.findViewById(R.id.tv_filename);
                holder.durationText = convertView.findViewById(R.id.tv_duration);
                holder.modifiedText = convertView.findViewById(R.id.tv_modified_time);
                holder.sizeText = convertView.findViewById(R.id.tv_file_size);
                holder.checkBox = convertView.findViewById(R.id.checkbox);
                holder.endLayout = convertView.findViewById(R.id.ll_end_layout);
                holder.moreButton = convertView.findViewById(R.id.iv_more);
                holder.cropButton = convertView.findViewById(R.id.iv_crop);
                convertView.setTag(holder);
            }
            // Cycles four background icons by position: positions 0, 4 and 8 get the first, 1 and
            // 5 the second, and so on.
            switch (position % 4) {
                case 3:
                    holder.icon.setImageResource(R.drawable.ic_files_record_bg4);
                    break;
                case 2:
                    holder.icon.setImageResource(R.drawable.ic_files_record_bg3);
                    break;
                case 1:
                    holder.icon.setImageResource(R.drawable.ic_files_record_bg2);
                    break;
                case 0:
                    holder.icon.setImageResource(R.drawable.ic_files_record_bg1);
                    break;
            }
            // Selection mode swaps the trailing more and crop buttons for the checkbox; INVISIBLE
            // keeps their space so the row layout does not shift.
            if (!selectionMode) {
                holder.checkBox.setVisibility(View.GONE);
                holder.endLayout.setVisibility(View.VISIBLE);
            } else {
                holder.endLayout.setVisibility(View.INVISIBLE);
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            holder.nameText.setText(audioFile.name);
            String duration = TextFormatter.formatMinutesSeconds(audioFile.duration);
            holder.durationText.setText(duration);
            String modifiedTime = TextFormatter.formatDateTime(audioFile.dateModified);
            holder.modifiedText.setText(modifiedTime);
            String fileSize = TextFormatter.formatFileSize(audioFile.size);
            holder.sizeText.setText(fileSize);
            // A position with no entry is seeded as unchecked, which gives toggleSelection an
            // entry to flip; positions that have an entry show their stored state, because
            // recycled checkboxes keep old values.
            if (getSelectionMap().isEmpty() || getSelectionMap().get(position) == null) {
                holder.checkBox.setChecked(false);
                selectionMap.put(position, false);
                setSelectionMap(selectionMap);
            } else {
                holder.checkBox.setChecked(getSelectionMap().get(position));
            }
            // Listeners are reattached on each bind so recycled rows act on their current position
            // and file.
            holder.moreButton.setOnClickListener(view -> onMoreClicked(position, view));
            holder.cropButton.setOnClickListener(view -> openCutter(audioFile, view));
            return convertView;
        }

        /**
         * With a starting position the tapped row is toggled; with -1 the presenter is only synced
         * from the map and the activity told the count, with false as the all-selected flag. The
         * flag is stored before the redraw so getView shows checkboxes.
         */
        public void setSelectionMode(boolean enabled, int position, int totalItems) {
            if (enabled) {
                if (position != -1) {
                    toggleSelection(position, totalItems);
                } else {
                    presenter.selectFromMap(getSelectionMap());
                    activity.setSelectedCount(presenter.getSelectedItems().size());
                    activity.setSelectionMode(2, false);
                    activity.invalidateOptionsMenu();
                }
            }
            selectionMode = enabled;
            notifyDataSetChanged();
        }

        /**
         * Negative positions are ignored. Only a position that already has an entry is flipped,
         * which getView guarantees for rows it has bound; the presenter and activity are updated
         * either way.
         */
        public void toggleSelection(int position, int totalItems) {
            if (position < 0) return;
            if (selectionMap.get(position) != null) {
                if (!selectionMap.get(position)) {
                    selectionMap.put(position, true);
                } else {
                    selectionMap.put(position, false);
                }
                setSelectionMap(selectionMap);
            }
            presenter.selectFromMap(getSelectionMap());
            activity.setSelectedCount(presenter.getSelectedItems().size());
            // The activity's all-selected flag is true when the selected count equals totalItems,
            // e.g. 5 selected out of 5 rows.
            activity.setSelectionMode(2, totalItems == presenter.getSelectedItems().size());
            activity.invalidateOptionsMenu();
        }

        public static void setSelectionMap(HashMap<Integer, Boolean> map) {
            selectionMap = map;
        }

        public boolean isSelectionMode() {
            return selectionMode;
        }

        public interface OnItemMoreClickListener {
            void onItemMore(View view, AudioFile audioFile, int position);
        }

        class ViewHolder {
            ImageView icon;
            ImageView moreButton;
            TextView nameText;
            TextView durationText;
            TextView modifiedText;
            TextView sizeText;
            CheckBox checkBox;
            LinearLayout endLayout;
            ImageView cropButton;
        }
    }

    // Collects the recordings of the directory or the selected category, filtered by the search keyword.
    private static class LoadFilesTask extends AsyncTask<File, Void, List<AudioFile>> {
        /**
         * A weak reference so a pending load does not keep a destroyed fragment alive; both
         * background and UI steps stop when it has been cleared.
         */
        private WeakReference<FileListFragment> fragmentRef;

        private LoadFilesTask(FileListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Reads the fragment's filter fields from the background thread and builds a new list.
         * Four branches combine the two filters: the whole directory or one category's entries,
         * with or without the keyword.
         */
        @Override
        protected List<AudioFile> doInBackground(File... files) {
            FileListFragment fragment = fragmentRef.get();
            if (fragment == null) return null;
            try {
                // listFiles gives null for a path that is not a readable directory; the loop then
                // throws, the catch returns null and onPostExecute leaves the list unchanged.
                File[] fileArray = files[0].listFiles();
                ArrayList<AudioFile> result = new ArrayList<>();
                if (TextUtils.isEmpty(fragment.searchKeyword)) {
                    if (fragment.allCategories) {
                        for (File file : fileArray) {
                            if (isCancelled()) break;
                            // Files that a running presenter operation currently holds are left
                            // out of the listing.
                            if (fragment.presenter.isOperationRunning() && fragment.presenter.containsFile(file.getPath()))
                                continue;
                            if (FileUtils.isAudioFile(file.getAbsolutePath())) {
                                // Files whose built AudioFile name contains the fixed
                                // temporary-recording marker are excluded, as are files for which
                                // createAudioFile returns null.
                                AudioFile audioFile = FileUtils.createAudioFile(file, null, AppSettings.getInstance().isShowHidden());
                                if (audioFile != null && !audioFile.name.contains("FenvaroRecorderTemporaryFileRecorder"))
                                    result.add(audioFile);
                            }
                        }
                    } else {
                        // In a single category the entries decide which files appear, not the
                        // directory contents, and createAudioFile receives false in its third
                        // argument instead of the hidden-files setting.
                        for (int i = 0; i < fragment.categoryEntries.size(); i++) {
                            if (isCancelled()) break;
                            CategoryFileEntry entry = fragment.categoryEntries.get(i);
                            if (entry.getCategoryName().equals(fragment.selectedCategory)) {
                                String filePath = entry.getFilePath();
                                File file = new File(filePath);
                                AudioFile audioFile = FileUtils.createAudioFile(file, null, false);
                                if (audioFile != null && !audioFile.name.contains("FenvaroRecorderTemporaryFileRecorder"))
                                    result.add(audioFile);
                            }
                        }
                    }
                } else {
                    if (fragment.allCategories) {
                        for (File file : fileArray) {
                            if (fragment.presenter.isOperationRunning() && fragment.presenter.containsFile(file.getPath()))
                                continue;
                            // Matching is a case-insensitive substring test on the file name:
                            // keyword "Meet" matches "meeting_01.m4a".
                            boolean isMatch = file.getName().toLowerCase().contains(fragment.searchKeyword.toLowerCase());
                            if (FileUtils.isAudioFile(file.getAbsolutePath()) && isMatch) {
                                AudioFile audioFile = FileUtils.createAudioFile(file, null, AppSettings.getInstance().isShowHidden());
                                if (audioFile != null && !audioFile.name.contains("FenvaroRecorderTemporaryFileRecorder"))
                                    result.add(audioFile);
                            }
                        }
                    } else {
                        for (int j = 0; j < fragment.categoryEntries.size(); j++) {
                            if (isCancelled()) break;
                            CategoryFileEntry entry = fragment.categoryEntries.get(j);
                            if (entry.getCategoryName().equals(fragment.selectedCategory)) {
                                String filePath = entry.getFilePath();
                                File file = new File(filePath);
                                // Category entries are checked for being audio files and for the
                                // keyword before an AudioFile is built.
                                if (FileUtils.isAudioFile(filePath) && file.getName().toLowerCase().contains(fragment.searchKeyword.toLowerCase())) {
                                    AudioFile audioFile = FileUtils.createAudioFile(file, null, false);
                                    if (audioFile != null && !audioFile.name.contains("FenvaroRecorderTemporaryFileRecorder"))
                                        result.add(audioFile);
                                }
                            }
                        }
                    }
                }
                // Each load fills its own list. It is stored in loadedFiles and copied into
                // fileList in onPostExecute, on the UI thread, so a later load started while this
                // one runs never changes the list this one fills.
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Runs on the UI thread: fills loadedFiles, copies it into the adapter's fileList in
         * place, ends selection when needsReload was set, then either sorts and shows the count or
         * shows the empty view with a count of 0.
         */
        @Override
        protected void onPostExecute(List<AudioFile> result) {
            super.onPostExecute(result);
            // A cancelled load, or a null result after a failure or a collected fragment, changes
            // nothing on screen.
            if (isCancelled()) return;
            FileListFragment fragment = fragmentRef.get();
            if (fragment == null || result == null) return;
            if (fragment.fileList == null) return;
            if (fragment.fileList != null) {
                // fileList is cleared even when the new result is empty, so a search with no
                // matches empties the list.
                fragment.loadedFiles.clear();
                fragment.loadedFiles.addAll(result);
                fragment.fileList.clear();
                if (!fragment.loadedFiles.isEmpty()) {
                    fragment.fileList.addAll(fragment.loadedFiles);
                    // The first non-empty result while visible sends 1 to the activity's
                    // selection-mode call and refreshes its menu.
                    if (fragment.firstLoad) {
                        if (fragment.visibleToUser) {
                            fragment.activity.setSelectionMode(1, false);
                            fragment.activity.invalidateOptionsMenu();
                        }
                        fragment.firstLoad = false;
                    }
                }
            }
            // Selection is ended after fileList holds the new result, so exitSelectionMode sees
            // the new list size.
            if (fragment.needsReload) {
                fragment.exitSelectionMode();
                fragment.needsReload = false;
            }
            if (!fragment.fileList.isEmpty()) {
                fragment.setEmptyViewVisible(false);
                // Sorting also notifies the adapter, which is why only the empty branch calls
                // notifyDataSetChanged itself.
                fragment.applySavedSort();
                String countText = String.format(fragment.context.getString(R.string.recording_num), fragment.fileList.size());
                fragment.recordNumView.setText(countText);
            } else {
                fragment.setEmptyViewVisible(true);
                String countText = String.format(fragment.context.getString(R.string.recording_num), 0);
                fragment.recordNumView.setText(countText);
                if (fragment.adapter != null) fragment.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Per-row menu opened from the more button; rename, share and delete reuse the multi-select
     * operations by selecting just this one file.
     */
    private FileListAdapter.OnItemMoreClickListener itemMoreClickListener = new FileListAdapter.OnItemMoreClickListener() {
        @Override
        public void onItemMore(View moreButton, AudioFile audioFile, int position) {
            if (keyboardVisible) EditTextHelper.hideKeyboard(rootView);
            new ItemMoreDialog(context, new ItemMoreDialog.ItemMoreListener() {
                @Override
                public void onRename() {
                    // Selects this file alone, runs the operation, then clears the selection flags
                    // so the single pick does not carry into later selections.
                    if (presenter != null) presenter.selectSingle(audioFile);
                    showRenameDialog();
                    if (presenter != null) presenter.clearSelectionFlags();
                }

                @Override
                public void onDetail() {
                    new DetailsDialog(context, audioFile).show();
                }

                @Override
                public void onCategory() {
                    // Per-file category assignment dialog built with the current categories and
                    // assignments; its add action goes through showAddCategoryDialogForFile, which
                    // reshows this same dialog.
                    fileCategoryDialog = new FileSelectCategoryDialog(context, audioFile.path, false,
                            categories, categoryEntries, new FileSelectCategoryDialog.CategoryDialogListener() {
                        @Override
                        public void onAddCategory() {
                            showAddCategoryDialogForFile();
                        }

                        @Override
                        public void onConfirm(String categoryName, boolean isLastItem) {
                            // Assignments are re-read after the dialog saved them, keeping later
                            // category loads current.
                            if (!categoryEntries.isEmpty()) categoryEntries.clear();
                            categoryEntries = CategoryFileStore.getInstance(context).getAll();
                            // A reload is needed only while a single category is shown, since the
                            // change can add or remove this file from it, and only when isLastItem
                            // is true.
                            if (isLastItem && !allCategories && presenter != null) {
                                needsReload = true;
                                presenter.reload(false);
                            }
                            String toastText = String.format(getString(R.string.successfully_add_category), categoryName);
                            Toast.makeText(context.getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onApply() {
                            if (!categoryEntries.isEmpty()) categoryEntries.clear();
                            categoryEntries = CategoryFileStore.getInstance(context).getAll();
                            // Removing a category from the file reloads the list while a single
                            // category is shown, because the file may have to disappear from it.
                            if (!allCategories && presenter != null) {
                                needsReload = true;
                                presenter.reload(false);
                            }
                            Toast.makeText(context.getApplicationContext(), context.getString(R.string.category_removed), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    fileCategoryDialog.show();
                }

                @Override
                public void onChangeVoice() {
                    // Storage access is checked first; when it has to be requested, the action is
                    // dropped and the user must tap it again.
                    if (checkStoragePermission()) {
                        // Paths containing ".3gpp" are rejected with an error toast instead of
                        // being handed on.
                        if (!audioFile.path.contains(".3gpp")) {
                            // The launch intent is null when that app is not installed; it is
                            // passed on below either way.
                            Intent intent = activity.getPackageManager().getLaunchIntentForPackage("voicechanger.voiceeffects.voicetooner");
                            if (intent != null) {
                                try {
                                    String exportPath = "/storage/emulated/0/Music/sound_recorder3/" + audioFile.name;
                                    File exportFile = new File(exportPath);
                                    // A copy already at the fixed music-folder path is reused;
                                    // otherwise the file is exported and its returned path used.
                                    if (!exportFile.isFile() || !exportFile.exists()) {
                                        exportPath = AudioFileManager.exportToMusicLibrary(activity, audioFile);
                                    }
                                    // A null export path means no copy exists to hand over, so the
                                    // user sees an error toast and nothing is launched.
                                    if (exportPath == null) {
                                        Toast.makeText(activity.getApplicationContext(), getString(R.string.enter_voice_changer_error), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // The action and the "audioPath" extra tell the receiving app
                                    // which file to open for editing.
                                    intent.setAction("com.fenvaro.voicechanger.action.EFFECT_EDIT");
                                    intent.putExtra("audioPath", exportPath);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            net.fenvaro.android.xmlparser.utils.e_2.e(activity, intent, "voicechanger.voiceeffects.voicetooner", "recorder3", R.drawable.ic_icon, R.string.voice_changer, R.string.voice_changer_des);
                        } else {
                            Toast.makeText(activity.getApplicationContext(), getString(R.string.enter_voice_changer_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onSetRingtone() {
                    // The flag and file are stored before the permission checks so the flow can
                    // resume in onRequestPermissionsResult or performPendingAction.
                    pendingWritePermission = true;
                    pendingItem = audioFile;
                    requestWritePermission();
                }

                @Override
                public void onShare() {
                    // Selecting the single file lets shareSelected act on just this recording.
                    if (presenter != null) presenter.selectSingle(audioFile);
                    shareSelected();
                    if (presenter != null) presenter.clearSelectionFlags();
                }

                @Override
                public void onDelete() {
                    // Deletion passes true, the same value the operation bar's delete button uses.
                    if (presenter != null) presenter.selectSingle(audioFile);
                    startDeleteMode(true);
                    if (presenter != null) presenter.clearSelectionFlags();
                }
            }).show();
        }
    };
}
