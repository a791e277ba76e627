/*
 * Lists the recordings kept in the recycle-bin folder and lets the user restore or delete them,
 * either one at a time through a per-row dialog or in batches through a multi-select mode with an
 * operation bar. onCreate finds the views, then initUi applies the theme, sets up the banner,
 * builds the RecordingPresenter and the FileListAdapter, and asks the presenter to reload.
 * loadDirectory scans the folder on a background task and refills the list on the UI thread.
 * Selection lives in a static position-to-checked map shared by the activity and adapter, which is
 * pushed to the presenter with selectFromMap. The presenter's selected count then drives the title
 * and the restore/delete buttons.
 */
package cn.fenvaro.soundrecorder.activity;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import cn.fenvaro.soundrecorder.app.MyApplication;
import cn.fenvaro.soundrecorder.dialog.RecycleBinItemMoreDialog;
import cn.fenvaro.soundrecorder.recordermanger.RecorderManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fenvaro.android.xmlparser.utils.GiftUtils;
import net.fenvaro.android.xmlparser.widget.view.GiftSwitchView;

import app.util.TextFormatter;

import recorder.list.AppSettings;
import recorder.list.AudioFile;
import recorder.list.FileSorter;
import recorder.list.FileUtils;
import recorder.list.RecordingListView;
import recorder.list.RecordingPresenter;

import tools.audio.sound.voice.recorder.R;

import promotion.AdsUtils2;

import statusbar.StatusBarHelper;

public class RecycleBinActivity extends BaseActivity implements RecordingListView {

    private ImageView ivBack;
    private TextView tvTitle;
    private GiftSwitchView ivGiftCover;
    private ImageView ivCheck;
    private ImageView ivSelectAll;
    private ListView filePathList;
    private RecordingPresenter listController;
    private FileListAdapter adapter;
    private LinearLayout llNoFile;
    private LinearLayout llOperationBar;
    private ImageView ivRestore;
    private ImageView ivDelete;

    /**
     * True only between setSelectionMode(true, ..) and setSelectionMode(false, ..). Back and the
     * back arrow read it to decide whether to leave the screen or just leave multi-select.
     */
    private boolean multiSelect;

    /**
     * Keyed by list position, not by file, so an entry describes whatever recording currently sits
     * at that index. Each FileListAdapter constructor replaces it with an empty map, and
     * getCheckedStates creates it lazily if it is null.
     */
    private static HashMap<Integer, Boolean> checkedStates;

    /**
     * files is the adapter's backing list and loadedFiles holds the latest scan result. Both are
     * rebuilt together in LoadFilesTask.onPostExecute.
     */
    public ArrayList<AudioFile> files = new ArrayList<>();
    public ArrayList<AudioFile> loadedFiles = new ArrayList<>();
    /**
     * Set by onDone(true) and consumed by the next finished reload.
     */
    private boolean exitAfterReload = false;
    /**
     * mTheme is the stored setting, read from the "theme" preference with default 3. mCurrentTheme
     * is the value actually applied: mTheme itself, or 3 or 2 when mTheme is 1, depending on the
     * system night mode.
     */
    private int mTheme = 3;
    private int mCurrentTheme = 2;


    /**
     * Both dialog actions reuse the batch path. They make this file the presenter's only
     * selection, run the same restore or delete as the operation bar, then clear the presenter's
     * selection flags again.
     */
    private FileListAdapter.OnMoreClickListener onMoreClickListener = new FileListAdapter.OnMoreClickListener() {
        @Override
        public void onMoreClick(View v, AudioFile file, int position) {
            RecycleBinItemMoreDialog recycleBinItemMoreDialog = new RecycleBinItemMoreDialog(RecycleBinActivity.this, new RecycleBinItemMoreDialog.RecycleBinItemMoreListener() {
                @Override
                public void onRestore() {
                    if (listController != null) {
                        listController.selectSingle(file);
                    }
                    // recoverSelected acts on the presenter's current selection, so selectSingle
                    // must run first or the dialog would act on whatever was selected before.
                    restoreSelected();
                    if (listController != null) {
                        listController.clearSelectionFlags();
                    }
                }

                @Override
                public void onDelete() {
                    if (listController != null) {
                        listController.selectSingle(file);
                    }
                    deleteSelected();
                    if (listController != null) {
                        listController.clearSelectionFlags();
                    }
                }
            });

            recycleBinItemMoreDialog.show();
        }
    };

    /**
     * Does nothing until setupFileList has created the presenter.
     */
    private void deleteSelected() {
        if (listController != null) {
            listController.deleteSelected(false);
        }
    }

    private void updateBanner() {
        if (GiftUtils.isGiftAvailable(this)
                && !AdsUtils2.isAdFree(this)) {
            ivGiftCover.setVisibility(View.VISIBLE);
            AdsUtils2.showGiftSwitch(this, ivGiftCover);
        } else {
            ivGiftCover.setVisibility(View.GONE);
        }

        // The counter wraps after every fifth call
        int showAdCount = preferences.getInt("show_banner_number", 0);
        // Stored values 0 through 3 are bumped and only loadBannerAd runs. A stored 4 is reset to
        // 0 and showBannerAd runs, so the fifth, tenth and later calls show the banner.
        if (showAdCount == 4) {
            preferences.edit().putInt("show_banner_number", 0).apply();
            showBannerAd();
        } else {
            preferences.edit().putInt("show_banner_number", showAdCount + 1).apply();
            loadBannerAd();
        }
    }

    /**
     * loadThemeSetting must precede applyTheme, which reads mTheme. setupFileList must precede
     * refreshState, which does nothing while listController is null. Every click listener routes
     * into onClick below.
     */
    private void initUi() {
        loadThemeSetting();
        applyTheme();
        updateBanner();
        setupFileList();
        refreshState();

        ivBack.setOnClickListener(this);
        ivCheck.setOnClickListener(this);
        ivSelectAll.setOnClickListener(this);
        ivRestore.setOnClickListener(this);
        ivDelete.setOnClickListener(this);
    }

    /**
     * Must run after setContentView, or findViewById has no layout to search and every field stays
     * null.
     */
    private void findViews() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        ivGiftCover = findViewById(R.id.iv_gift_cover);
        ivCheck = findViewById(R.id.iv_check);
        ivSelectAll = findViewById(R.id.iv_select_all);
        filePathList = findViewById(R.id.file_path_list);
        llNoFile = findViewById(R.id.ll_no_recorder_file);
        llOperationBar = findViewById(R.id.recycle_bin_ll_operation_bar);
        ivRestore = findViewById(R.id.recycle_bin_iv_restore);
        ivDelete = findViewById(R.id.recycle_bin_iv_delete);
    }

    private void restoreSelected() {
        if (listController != null) {
            listController.recoverSelected();
        }
    }

    /**
     * Keeps restore and delete in step: both are disabled and dimmed to half alpha when the
     * presenter has no selection, and both are enabled at full alpha otherwise. The isEnabled
     * checks skip calls that would change nothing.
     */
    private void updateActionButtons() {
        if (listController == null) return;

        if (listController.getSelectedItems().isEmpty()) {
            if (ivRestore.isEnabled()) {
                ivRestore.setEnabled(false);
                ivRestore.setAlpha(0.5F);
            }
            if (ivDelete.isEnabled()) {
                ivDelete.setEnabled(false);
                ivDelete.setAlpha(0.5F);
            }
        } else {
            if (!ivRestore.isEnabled()) {
                ivRestore.setEnabled(true);
                ivRestore.setAlpha(1F);
            }
            if (!ivDelete.isEnabled()) {
                ivDelete.setEnabled(true);
                ivDelete.setAlpha(1F);
            }
        }
    }

    /**
     * The folder path is set only when getExternalFilesDir returns a directory, which it does not
     * when external storage is unavailable. The adapter is given files as its backing list, but
     * getView reads each row's data through the presenter's getItemAt.
     */
    private void setupFileList() {
        listController = new RecordingPresenter(this, filePathList);
        if (MyApplication.getAppContext().getExternalFilesDir("recycle_bin") != null) {
            listController.setFolderPath(RecorderManager.recycleBinDir);
        }
        listController.setViewMode(RecordingPresenter.PickMode.View);
        adapter = new FileListAdapter(this, getApplicationContext(), R.layout.item_files_layout, files, listController, onMoreClickListener);
        filePathList.setAdapter(adapter);
    }

    private void applyTheme() {
        // 1 follows the system night mode, 2 is light, other values are dark
        if (mTheme == 1) {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            int uiMode = uiModeManager.getNightMode();
            if (uiMode == UiModeManager.MODE_NIGHT_YES) {
                mCurrentTheme = 3;
            } else {
                mCurrentTheme = 2;
            }
        } else {
            mCurrentTheme = mTheme;
        }
        // Example: mTheme 1 with the system in night mode gives mCurrentTheme 3, so the night
        // style and the dark bars below are used; mTheme 2 always gives the light branch.
        if (mCurrentTheme == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            setTheme(R.style.AppStartLoadTranslucent);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            setTheme(R.style.AppThemeDayNight);
        }
        // The light branch asks for dark status and navigation icons through the LIGHT_* flags.
        // The dark branch leaves those flags out, so the icons stay light.
        if (mCurrentTheme == 2) {
            StatusBarHelper.setColor(this, 0, null);
            StatusBarHelper.setLightMode(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.content_bg));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            StatusBarHelper.setColor(this, 0, null);
            StatusBarHelper.setDarkMode(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.content_bg));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Hides the enter-selection button when there is nothing to select. Visibility is only changed
     * when it differs from the wanted state.
     */
    private void showEmptyState(boolean isEmpty) {
        if (llNoFile != null) {
            llNoFile.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }

        if (ivCheck != null) {
            ivCheck.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }

        if (filePathList != null) {
            if (!isEmpty) {
                if (filePathList.getVisibility() == View.GONE) {
                    filePathList.setVisibility(View.VISIBLE);
                }
            } else {
                if (filePathList.getVisibility() == View.VISIBLE) {
                    filePathList.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * When storage is unavailable or the presenter is missing, nothing reloads and the list keeps
     * its current contents.
     */
    private void refreshState() {
        if (FileUtils.isStorageAvailable()) {
            if (listController != null) {
                listController.reload(false);
            }
        }
    }

    /**
     * Returns false without touching any list when the path is missing or is not a directory.
     * Otherwise it clears loadedFiles at once but leaves files (and the rows shown) alone until
     * the task posts its result. It returns true before loading has finished.
     */
    @Override
    public boolean loadDirectory(String path, FileSorter loadOptions, boolean addToStack) {
        File directory = new File(path);
        if (!directory.exists() || !directory.isDirectory()) {
            return false;
        }
        if (loadedFiles != null) {
            loadedFiles.clear();
        }

        new LoadFilesTask(this).execute(directory);
        return true;
    }

    @Override
    public void onRecordsUpdated(boolean isEmpty) {
        // runOnUiThread makes the reload start on the main thread whichever thread delivers this
        // callback.
        runOnUiThread(this::refreshOnUi);
    }

    @Override
    public void pickItem(AudioFile file) {

    }

    /**
     * With exit true, leaving multi-select waits for the next reload; with false, it happens now.
     * Both paths report RESULT_OK with an empty Intent.
     */
    @Override
    public void onDone(boolean exit) {
        if (exit) {
            exitAfterReload = true;
        } else {
            exitMultiSelect();
        }
        setResult(RESULT_OK, new Intent());
    }

    public void exitMultiSelect() {
        if (listController != null) {
            setSelectionMode(false, -1);
        }
    }

    private void loadThemeSetting() {
        mTheme = preferences.getInt("theme", 3);
    }

    /**
     * Valid positions run from 0 to size - 1; for example, with 3 files position 3 gives null.
     * With an empty list, size - 1 is -1, so every position gives null.
     */
    @Override
    public AudioFile getItem(int position) {
        if (position < 0 || position > files.size() - 1) {
            return null;
        }
        return files.get(position);
    }

    /**
     * When every file is already selected, all map entries are set to false; otherwise all are set
     * to true. Example: 5 files with 2 selected sets all 5 true, and pressing again with 5
     * selected sets all 5 false. The presenter's selection only changes after the loop, so the
     * test gives the same answer on every pass.
     */
    public void toggleSelectAll() {
        if (files != null) {
            for (int i = 0; i < files.size(); i++) {
                if (files.size() == listController.getSelectedItems().size()) {
                    checkedStates.put(i, false);
                } else {
                    checkedStates.put(i, true);
                }
            }

            if (adapter != null) {
                FileListAdapter.setCheckedStates(checkedStates);
                adapter.notifyDataSetChanged();
            }
        }
        if (listController != null) {
            // Syncs the presenter from the map, then shows the new selected count in the title,
            // for example "(5)".
            listController.selectFromMap(FileListAdapter.getCheckedStates());
            String recorderTitle = getString(R.string.multi_select_title) + "(" + listController.getSelectedItems().size() + ")";
            tvTitle.setText(recorderTitle);
        }
        updateActionButtons();
    }

    @Override
    public void onBackPressed() {
        // In multi-select, back only leaves the selection mode and keeps the screen open.
        if (!multiSelect) {
            super.onBackPressed();
        } else {
            setSelectionMode(false, -1);
        }
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first so BaseActivity still sees every click, then the view id picks
        // the action. The back arrow behaves like the back key.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.iv_back) {
            if (!multiSelect) {
                onBackPressed();
            } else {
                setSelectionMode(false, -1);
            }
        } else if (id == R.id.iv_check) {
            setSelectionMode(true, -1);
        } else if (id == R.id.iv_select_all) {
            toggleSelectAll();
        } else if (id == R.id.recycle_bin_iv_restore) {
            restoreSelected();
        } else if (id == R.id.recycle_bin_iv_delete) {
            deleteSelected();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_bin);
        findViews();
        // findViews must come before initUi, because initUi sets listeners and state on the fields
        // it fills.
        initUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The gift view is released only if findViews found it.
        if (ivGiftCover != null) {
            ivGiftCover.release();
        }
    }

    @Override
    public void setSelectionMode(boolean inSelectionMode, int position) {
        this.multiSelect = inSelectionMode;
        if (inSelectionMode) {
            if (ivCheck.getVisibility() == View.VISIBLE) {
                ivCheck.setVisibility(View.GONE);
            }
            if (ivSelectAll.getVisibility() == View.GONE) {
                ivSelectAll.setVisibility(View.VISIBLE);
            }
            if (llOperationBar.getVisibility() == View.GONE) {
                llOperationBar.setVisibility(View.VISIBLE);
            }
            // Entering hands the current map to the controller with selectFromMap. Leaving uses
            // clearSelection instead.
            listController.selectFromMap(FileListAdapter.getCheckedStates());
            String recorderTitle = getString(R.string.multi_select_title) + "(" + listController.getSelectedItems().size() + ")";
            tvTitle.setText(recorderTitle);
        } else {
            if (ivSelectAll.getVisibility() == View.VISIBLE) {
                ivSelectAll.setVisibility(View.GONE);
            }
            if (ivCheck.getVisibility() == View.GONE) {
                ivCheck.setVisibility(View.VISIBLE);
            }
            if (llOperationBar.getVisibility() == View.VISIBLE) {
                llOperationBar.setVisibility(View.GONE);
            }
            listController.clearSelection(FileListAdapter.getCheckedStates());
            tvTitle.setText(getString(R.string.recycle_bin));
        }
        if (adapter != null) {
            adapter.setSelectionMode(inSelectionMode, position, files.size());
            if (inSelectionMode) {
                updateActionButtons();
            }
        }
    }

    @Override
    public void onItemClick(AudioFile file, int index) {
        // Outside selection mode, a row click does nothing here. Inside it, the row's entry is
        // flipped, the buttons follow the new count, and the list is redrawn so the checkboxes
        // match the map.
        if (adapter.isSelectionMode()) {
            adapter.toggleItem(index, files.size());
            updateActionButtons();
            adapter.notifyDataSetInvalidated();
        }
    }

    private void refreshOnUi() {
        refreshState();
    }

    /**
     * Holds the activity only through a weak reference. Once it is collected, doInBackground
     * returns null and onPostExecute returns without doing anything.
     */
    private static class LoadFilesTask extends AsyncTask<File, Void, List<AudioFile>> {
        private WeakReference<RecycleBinActivity> activityRef;

        private LoadFilesTask(RecycleBinActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<AudioFile> doInBackground(File... files) {
            RecycleBinActivity activity = activityRef.get();
            if (activity == null) return null;

            List<AudioFile> audioFiles = new ArrayList<>();
            try {
                // listFiles returns null when the folder cannot be read. The for-each then throws,
                // and the catch returns null, so the lists keep their previous contents.
                File[] fileArr = files[0].listFiles();
                for (File file : fileArr) {
                    if (isCancelled()) break;
                    // While the presenter has an operation running, files it still holds are
                    // skipped, so they are not listed again mid-operation.
                    if (activity.listController.isOperationRunning() && activity.listController.containsFile(file.getPath())) {
                        continue;
                    }
                    // Only audio files are kept. Entries that createAudioFile returns as null, or
                    // whose name contains the temporary-recording marker, are dropped.
                    if (FileUtils.isAudioFile(file.getAbsolutePath())) {
                        AudioFile audioFile = FileUtils.createAudioFile(file, null, AppSettings.getInstance().isShowHidden());
                        if (audioFile != null && !audioFile.name.contains("FenvaroRecorderTemporaryFileRecorder")) {
                            audioFiles.add(audioFile);
                        }
                    }
                }
                // loadedFiles and files, which backs the adapter, are only changed on the UI
                // thread in onPostExecute, so a reload started meanwhile cannot race this one.
                return audioFiles;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<AudioFile> audios) {
            super.onPostExecute(audios);
            // A cancelled task, a gone activity or a null scan result returns early. The shown
            // list is only replaced by a completed, successful scan.
            if (isCancelled()) return;
            RecycleBinActivity activity = activityRef.get();
            if (activity == null || audios == null || activity.files == null) return;

            if (activity.files != null) {
                activity.files.clear();
                activity.loadedFiles.clear();
                activity.loadedFiles.addAll(audios);
                if (!activity.loadedFiles.isEmpty()) {
                    activity.files.addAll(activity.loadedFiles);
                }
            }
            // onDone(true) sets exitAfterReload. Leaving multi-select is then held back until this reload
            // has replaced the list, and the flag is cleared so it fires once.
            if (activity.exitAfterReload) {
                activity.exitMultiSelect();
                activity.exitAfterReload = false;
            }
            // The empty-state view follows the refilled list, so an empty folder shows the
            // placeholder and hides the list and the select button.
            if (!activity.files.isEmpty()) {
                activity.showEmptyState(false);
            } else {
                activity.showEmptyState(true);
            }
        }
    }

    /**
     * Each row is drawn from the presenter's item at that position, and its checkbox is read from
     * the shared static map. inSelectionMode decides whether rows show a checkbox or the trailing
     * "more" area.
     */
    public static class FileListAdapter extends ArrayAdapter<AudioFile> {

        private boolean inSelectionMode;
        private RecycleBinActivity activity;
        private RecordingPresenter fileController;
        private int selectedPosition = -1;
        private OnMoreClickListener onMoreClickListener;

        /**
         * Assigning checkedStates here resets every checked flag each time an adapter is built.
         */
        public FileListAdapter(RecycleBinActivity activity, Context context, int resource, List<AudioFile> list, RecordingPresenter fileController, OnMoreClickListener onMoreClickListener) {
            super(context, resource, list);
            this.activity = activity;
            checkedStates = new HashMap<>();
            this.fileController = fileController;
            this.onMoreClickListener = onMoreClickListener;
        }

        /**
         * Never returns null: a missing map is created empty on first use.
         */
        public static HashMap<Integer, Boolean> getCheckedStates() {
            if (checkedStates == null) {
                checkedStates = new HashMap<>();
            }
            return checkedStates;
        }

        /**
         * The dialog receives the presenter's item at this position, which is the same source
         * getView draws the row from.
         */
        private void handleMoreClick(int position, View v) {
            onMoreClickListener.onMoreClick(v, fileController.getItemAt(position), position);
        }

        /**
         * On entry, a real firstSelected index toggles that row, which also syncs the presenter.
         * With -1, the map is only pushed to the presenter. Leaving does not touch the map here;
         * the activity clears the selection through the presenter. notifyDataSetChanged then
         * redraws the rows with or without checkboxes.
         */
        public void setSelectionMode(boolean selectionMode, int firstSelected, int itemsCount) {
            if (selectionMode) {
                if (firstSelected != -1) {
                    toggleItem(firstSelected, itemsCount);
                } else {
                    fileController.selectFromMap(getCheckedStates());
                }
            }
            this.inSelectionMode = selectionMode;
            notifyDataSetChanged();
        }

        /**
         * Negative indexes are ignored. Only an entry that already exists is flipped; getView adds
         * one when a row is first drawn. Example: entry 2 at false becomes true. Even when no
         * entry exists, the presenter is still synced and the title shows its selected count.
         */
        public void toggleItem(int toggledIndex, int count) {
            if (toggledIndex < 0) return;
            if (checkedStates.get(toggledIndex) != null) {
                if (!checkedStates.get(toggledIndex)) {
                    checkedStates.put(toggledIndex, true);
                } else {
                    checkedStates.put(toggledIndex, false);
                }
                setCheckedStates(checkedStates);
            }

            fileController.selectFromMap(getCheckedStates());
            String recorderTitle = activity.getString(R.string.multi_select_title) + "(" + fileController.getSelectedItems().size() + ")";
            activity.tvTitle.setText(recorderTitle);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            AudioFile file = fileController.getItemAt(position);
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_files_layout, parent, false);
                holder.ivIcon = convertView.findViewById(R.id.iv_icon);
                holder.tvFileName = convertView.findViewById(R.id.tv_filename);
                holder.tvDuration = convertView.findViewById(R.id.tv_duration);
                holder.tvModifiedTime = convertView.findViewById(R.id.tv_modified_time);
                holder.tvFileSize = convertView.findViewById(R.id.tv_file_size);
                holder.checkBox = convertView.findViewById(R.id.checkbox);
                holder.llEndLayout = convertView.findViewById(R.id.ll_end_layout);
                holder.ivMore = convertView.findViewById(R.id.iv_more);
                holder.ivCrop = convertView.findViewById(R.id.iv_crop);
                convertView.setTag(holder);
            }

            holder.ivCrop.setVisibility(View.INVISIBLE);
            // Icons rotate with the position: 0 to 3 give bg1 to bg4, and position 5 gives bg2
            // again.
            switch (position % 4) {
                case 0:
                    holder.ivIcon.setImageResource(R.drawable.ic_files_record_bg1);
                    break;

                case 1:
                    holder.ivIcon.setImageResource(R.drawable.ic_files_record_bg2);
                    break;

                case 2:
                    holder.ivIcon.setImageResource(R.drawable.ic_files_record_bg3);
                    break;

                case 3:
                    holder.ivIcon.setImageResource(R.drawable.ic_files_record_bg4);
                    break;
            }
            // INVISIBLE rather than GONE keeps the trailing area's space in selection mode, so the
            // row layout does not shift when checkboxes appear.
            if (!inSelectionMode) {
                holder.checkBox.setChecked(false);
                holder.checkBox.setVisibility(View.GONE);
                holder.llEndLayout.setVisibility(View.VISIBLE);
            } else {
                holder.llEndLayout.setVisibility(View.INVISIBLE);
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            holder.tvFileName.setText(file.name);

            String duration = TextFormatter.formatMinutesSeconds(file.duration);
            holder.tvDuration.setText(duration);
            String modifiedTime = TextFormatter.formatDateTime(file.dateModified);
            holder.tvModifiedTime.setText(modifiedTime);
            String fileSize = TextFormatter.formatFileSize(file.size);
            holder.tvFileSize.setText(fileSize);

            // A row with no map entry is shown unchecked and recorded as false, so the map fills
            // in as rows are drawn.
            if (getCheckedStates().isEmpty() || getCheckedStates().get(position) == null) {
                holder.checkBox.setChecked(false);
                checkedStates.put(position, false);
                setCheckedStates(checkedStates);
            } else {
                boolean isChecked = getCheckedStates().get(position);
                holder.checkBox.setChecked(isChecked);
            }

            // The listener is set again on every bind because recycled views would otherwise keep
            // a lambda bound to an earlier position.
            holder.ivMore.setOnClickListener(v -> handleMoreClick(position, v));
            return convertView;
        }

        /**
         * Replaces the shared static map; callers here pass the same map object back.
         */
        public static void setCheckedStates(HashMap<Integer, Boolean> checkedStates) {
            RecycleBinActivity.checkedStates = checkedStates;
        }

        public interface OnMoreClickListener {
            void onMoreClick(View v, AudioFile audioFile, int position);

        }

        public boolean isSelectionMode() {
            return inSelectionMode;
        }

        /**
         * Caches one row's child views and is stored as the row's tag, so recycled rows skip
         * findViewById.
         */
        class ViewHolder {
            ImageView ivIcon;
            TextView tvFileName;
            TextView tvDuration;
            TextView tvModifiedTime;
            TextView tvFileSize;
            CheckBox checkBox;
            LinearLayout llEndLayout;
            ImageView ivMore;
            ImageView ivCrop;
        }
    }
}
