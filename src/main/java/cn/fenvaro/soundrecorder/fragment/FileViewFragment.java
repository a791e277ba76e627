/*
 * Lists the audio recordings in the app's external sound_recorder folder and plays them in a
 * player bar that has a seek bar, previous and next buttons and a three-way play mode. FileManager
 * drives loading through loadFiles, which refills the shared fileList. The list is then sorted by
 * the saved preferences, and the nested FileListAdapter draws each row from FileManager's item for
 * that position. Playback state is spread over playState, selectedPath, playingPath and
 * currentIndex: a click or a menu entry sets the path and index, startPlayback opens or resumes a
 * MediaPlayer, and a Handler loop moves the seek bar. In selection mode the same clicks toggle
 * checkboxes kept in a static per-position map, and the operation bar's share, rename, ringtone
 * and delete act through FileManager. findViews must run before initFragment, because initFragment
 * attaches listeners to the views it found.
 */
package cn.fenvaro.soundrecorder.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import lib.recorder.core.file.FileItem;
import lib.recorder.core.file.SortOrder;
import lib.recorder.core.file.FileManager;
import lib.recorder.core.file.FileListCallback;
import lib.recorder.core.file.StorageRegistry;
import lib.recorder.core.file.FileUtils;
import lib.recorder.core.util.PlaybackManager;
import lib.recorder.core.util.StoragePermissions;
import lib.recorder.core.util.IntentUtils;
import lib.recorder.core.util.DrawableUtils;

import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.app.MyApplication;
import cn.fenvaro.soundrecorder.view.PlayPauseButton;

import com.fenvaro.musiccutter.api.MusicCutter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import tools.audio.sound.voice.recorder.R;

/**
 * Serves as the callback target for FileManager, the hosting MainActivity, button clicks and
 * PlaybackManager, so many of its public overrides are entered from outside rather than called
 * here.
 */
public class FileViewFragment extends Fragment implements FileListCallback, MainActivity.ActivityCallback, View.OnClickListener, PlaybackManager.PlaybackListener {
    private View rootView;

    /**
     * The adapter is built over this same list object, and loadFiles and the sorts change it in
     * place, so the rows show those changes once the adapter is notified.
     */
    public ArrayList<FileItem> fileList = new ArrayList<>();
    private ArrayAdapter<FileItem> adapter;

    /**
     * The player for playingPath; null before the first playback, after stopPlayback, and after a
     * file fails to open.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * The file the next startPlayback opens; set by clicks, the Play menu entry and the previous,
     * next and random steps, and never set back to null, so the play button can reopen the last
     * chosen file after the bar was closed.
     */
    private String selectedPath = null;

    public ListView fileListView;

    private LinearLayout playLayout;
    private ImageView playModeButton;
    private TextView playTitleView;
    private ImageView closeButton;
    private TextView startTimeView;
    private TextView totalTimeView;
    private SeekBar playSeekBar;
    private FrameLayout playPauseLayout;
    private PlayPauseButton playPauseButton;
    private int playState = 0;// 0 stopped, 1 playing, 2 paused

    private ImageButton forwardButton;
    private ImageButton nextButton;


    protected SharedPreferences preferences;
    private int playMode;//播放模式

    private ImageView shareButton;//分享
    private ImageView editButton;//编辑
    private ImageView ringtoneButton;//设置为铃声
    private ImageView deleteButton;//删除

    /**
     * When a result arrives with this code, onActivityResult calls refreshAfterChange to bring the
     * highlight and toolbar up to date.
     */
    public static int refreshRequestCode = 123;

    /**
     * Request code for the system write-settings page; on return, onActivityResult sets the
     * ringtone if the permission is now granted.
     */
    private static int settingsRequestCode = 136;

    private LinearLayout operationBar;

    /**
     * Checkbox state keyed by list position, static so the adapter's static accessors can reach
     * it; each new adapter replaces it with an empty map and onDestroy clears and nulls it.
     */
    private static HashMap<Integer, Boolean> checkedStates ;

    /**
     * Index in fileList of the file being played or last chosen, which previous and next step
     * from; selectItemByPath sets it to -1 when the path is not found. Static, so every instance
     * of this fragment shares it.
     */
    private static int currentIndex;

    /**
     * Chooses list-order stepping in playPrevious and playNext; when false, both go to playRandom
     * instead.
     */
    private boolean isSequential = true;

    /**
     * Set when startPlayback opens a file and nulled by stopPlayback; compared with selectedPath
     * to tell a switch of file from a resume, and used after a re-sort to find the playing row
     * again.
     */
    private String playingPath;

    private FileViewFragment.RefreshReceiver refreshReceiver;
    private MainActivity activity;
    /**
     * Created with the constructing thread's looper; onDestroy removes its callbacks and sets it
     * to null.
     */
    private Handler handler = new Handler();
    /**
     * Reposts itself every 100 ms while a player exists and both the seek bar and the start-time
     * view are present, so the loop ends by itself once mediaPlayer is nulled; it keeps running
     * while paused, rewriting the same position.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                int currentPosition = mediaPlayer.getCurrentPosition();

                if (startTimeView != null && playSeekBar != null) {
                    playSeekBar.setProgress(currentPosition);

                    // For example, 125400 ms is 125 s, which gives 2 minutes and 5 seconds, shown
                    // as 02:05.
                    int minutes = (currentPosition / 1000) / 60;
                    int seconds = (currentPosition / 1000) % 60;
                    startTimeView.setText(String.format("%02d:%02d", minutes, seconds));

                    handler.postDelayed(this, 100);
                }
            }
        }
    };

    private FileManager fileManager;


    /**
     * Pauses the player while the thumb is held, seeks on each user move, and on release seeks to
     * the final spot and resumes through startPlayback.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (mediaPlayer == null) {
                    return;
                }
                // Each user move seeks and starts at once, so the audio follows the thumb while
                // dragging even though onStartTrackingTouch paused it.
                mediaPlayer.seekTo(progress);
                mediaPlayer.start();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (mediaPlayer == null) {
                return;
            }
            mediaPlayer.pause();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mediaPlayer == null) {
                return;
            }

            mediaPlayer.seekTo(seekBar.getProgress());
            mediaPlayer.start();
            // Setting state 2 first makes startPlayback take its resume branch, which starts the
            // same player again, marks it playing and requests audio focus, rather than reopening
            // the file.
            playState = 2;
            startPlayback();
        }
    };



    /**
     * Draws rows from FileManager.getFile rather than from its own backing list, and keeps two
     * kinds of row state: one highlighted position for the playing file, and the shared static
     * checkedStates for selection mode.
     */
    public static class FileListAdapter extends ArrayAdapter<FileItem>  {

        class ViewHolder {
            TextView fileNameView;
            TextView durationView;
            TextView modifiedView;
            TextView sizeView;
            CheckBox checkBox;
            ImageView moreButton;
            LinearLayout itemLayout;
        }

        private MainActivity activity;
        private FileManager fileManager;

        private OnMoreClickListener moreListener;

        /**
         * -1 means no row is highlighted; otherwise the row at this position gets the pressed
         * background.
         */
        private int selectedPosition = -1;

        /**
         * When true, rows show a checkbox in place of the more button.
         */
        private boolean selectionMode;

        public FileListAdapter(MainActivity activity, Context context, int resource, List<FileItem> objects, FileManager fileManager, OnMoreClickListener moreListener) {
            super(context, resource, objects);
            this.activity = activity;
            // Each new adapter starts with an empty check map, replacing any map left by an
            // earlier adapter.
            FileViewFragment.checkedStates = new HashMap<>();
            this.fileManager = fileManager;
            this.moreListener = moreListener;
        }

        /**
         * Creates the map lazily, because onDestroy nulls it and getView reads it through here.
         */
        public static HashMap<Integer, Boolean> getCheckedStates() {
            if (checkedStates == null) {
                checkedStates = new HashMap<>();
            }
            return checkedStates;
        }


        private String formatDate(long modified) {
            // A new formatter is built on each call and uses the device's default locale and time
            // zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            return format.format(new Date(modified));
        }

        /**
         * Uses decimal units and truncates: 999999 bytes gives 999KB, 1000000 gives 1000 KB and so
         * 1MB, and 2500000 gives 2500 KB and so 2MB. Anything under 1000 bytes shows 0KB.
         */
        private String formatSize(long size) {
            int kb = (int) (size / 1000);
            if (kb < 1000) {
                return kb + "KB";
            }
            int mb = kb / 1000;
            return mb + "MB";
        }

        /**
         * Truncates to whole seconds, so 61999 ms shows 01:01; minutes are not folded into hours,
         * so 3725000 ms shows 62:05.
         */
        private String formatDuration(long duration) {
            int durationInSeconds = (int) (duration / 1000);

            int minutes = (int) (durationInSeconds / 60);
            int seconds = (int) (durationInSeconds % 60);

            return String.format("%02d:%02d", minutes, seconds);
        }

        /**
         * Passes FileManager's item for this position together with the anchor, so the popup opens
         * at the row's more button.
         */
        private void showMoreMenu(int position, View anchor) {
            moreListener.onMoreClick(anchor, fileManager.getFile(position), position);
        }

        public static void setCheckedStates(HashMap<Integer, Boolean> states) {
            checkedStates = states;
        }

        /**
         * When enabling with position -1, it syncs FileManager, updates the count and sets toolbar
         * mode 2 with the flag false. When enabling with a position, it toggles that row, which
         * does the same updates itself. Disabling only clears the flag. In every case the list
         * redraws, so the rows swap checkbox and more button.
         */
        public void onSelectionChanged(boolean enabled, int position, int fileCount) {
            if (enabled) {
                if (position != -1) {
                    toggleItemChecked(position, fileCount);
                } else {
                    fileManager.syncSelection();
                    activity.setFileCount(fileManager.getSelectedItems().size());
                    activity.setToolbarMode(2, false);
                    activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
                    activity.invalidateOptionsMenu();
                }
            }

            selectionMode = enabled;
            this.notifyDataSetChanged();
        }

        public boolean isSelectionMode() {
            return selectionMode;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The row's data comes from FileManager, not from this adapter's getItem.
            final FileItem file = fileManager.getFile(position);
            // A recycled row carries its holder in the tag, which avoids repeated findViewById
            // calls.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();

                LayoutInflater inflater = LayoutInflater.from(
                        parent.getContext());
                convertView = inflater.inflate(
                        R.layout.file_list_item,
                        parent, false);
                holder.fileNameView = (TextView) convertView
                        .findViewById(R.id.file_name);
                holder.durationView = (TextView) convertView.findViewById(
                        R.id.file_time_length);
                holder.modifiedView = (TextView) convertView.findViewById(
                        R.id.modified_time);
                holder.sizeView = (TextView) convertView.findViewById(
                        R.id.file_size);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.file_checkbox);
                holder.moreButton = (ImageView) convertView.findViewById(R.id.file_list_iv_more);
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.file_item_layout);
                convertView.setTag(holder);
            }

            // Recycled rows keep their last background, so every row that is not the highlighted
            // one gets the normal selector set back explicitly.
            if(selectedPosition == position) {
                holder.itemLayout.setBackgroundResource(R.drawable.background_list_press);
            } else {
                holder.itemLayout.setBackgroundResource(R.drawable.flie_list_bg_selector);
            }

            if(!selectionMode) {
                holder.checkBox.setVisibility(View.GONE);
                holder.moreButton.setVisibility(View.VISIBLE);
            }else {
                holder.moreButton.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.VISIBLE);
            }

            holder.fileNameView.setText(file.name);

            String time = formatDuration(file.duration);
            holder.durationView.setText(time);

            String date = formatDate(file.modified);
            holder.modifiedView.setText(date);

            String size = formatSize(file.size);
            holder.sizeView.setText(size);

            // A position with no entry is shown unchecked and recorded as false, so
            // toggleItemChecked, which skips positions missing from the map, can later flip it.
            if (getCheckedStates().size() > 0 && getCheckedStates().get(position) != null) {
                holder.checkBox.setChecked(getCheckedStates().get(position));
            } else {
                holder.checkBox.setChecked(false);
                checkedStates.put(position, false);
                setCheckedStates(checkedStates);
            }

            // A new listener is set on each bind, so a recycled row reports the position it now
            // shows.
            holder.moreButton.setOnClickListener(v -> showMoreMenu(position, v));

            return convertView;
        }

        /**
         * Flips the stored check for position, then syncs FileManager and updates the activity's
         * count, toolbar mode and options menu. A negative position returns before any of this. A
         * position absent from the map is not flipped, but the sync and updates still run.
         */
        public void toggleItemChecked(int position, int fileCount){
            if(position >= 0){
                if (checkedStates.get(position) != null) {
                    if(!checkedStates.get(position)){
                        checkedStates.put(position, true);
                    }else {
                        checkedStates.put(position, false);
                    }
                    setCheckedStates(checkedStates);
                }
            }else {
                return;
            }

            fileManager.syncSelection();
            activity.setFileCount(fileManager.getSelectedItems().size());
            // The second argument is true when every file is selected; for example, 4 selected out
            // of a fileCount of 4.
            activity.setToolbarMode(2, fileCount == fileManager.getSelectedItems().size());
            activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
            activity.invalidateOptionsMenu();
        }

        /**
         * Does not redraw by itself.
         */
        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        public interface OnMoreClickListener {
            void onMoreClick(View anchor, FileItem fileItem, int position);
        }

    }

    /**
     * Builds each row's popup menu and runs the chosen entry, selecting the row's file in
     * FileManager before the entry and calling finishAction after it.
     */
    private FileListAdapter.OnMoreClickListener moreListener = new FileListAdapter.OnMoreClickListener() {
        private boolean handleMenuItem(FileItem fileItem, int index, PopupMenu menu, MenuItem item) {
            if(fileManager != null){
                fileManager.selectItem(fileItem);
            }
            // Play records this row's index and path as the ones to play.
            if (item.getItemId() == R.id.menu_play) {
                FileViewFragment.currentIndex = index;
                selectedPath = fileItem.path;

                // Switching to another file: from playing, the state stays 1, so startPlayback
                // releases and reopens. From paused, it drops to 0, so the old file's player is
                // released instead of resumed. Choosing the same file resumes a paused player and
                // restarts a playing one.
                if(playingPath != null && !playingPath.equals(selectedPath)){
                    if (playState == 1) {
                        setPlayState(1);
                    } else {
                        setPlayState(0);
                    }
                }

                startPlayback();
                ((FileListAdapter) adapter).setSelectedPosition(currentIndex);
                // Invalidating redraws the rows so the new highlight shows.
                adapter.notifyDataSetInvalidated();
            } else if (item.getItemId() == R.id.menu_crop) {
                // Each entry other than Play pauses a playing file before acting.
                if(playState == 1){
                    pausePlaying();
                }
                // Any path containing .mp3 is refused with a toast before the cutter is asked;
                // this return and the one below both skip finishAction and the explicit dismiss.
                if(fileItem.path.contains(".mp3")) {
                    Toast.makeText(activity.getApplicationContext(), getString(R.string.bad_extension_error), Toast.LENGTH_SHORT).show();
                    return true;
                }
                // When MusicCutter.canCut returns false, the handler returns without starting the
                // cutter.
                if (!MusicCutter.canCut(activity, fileItem.path)) {
                    return true;
                }
                // Passes the same external sound_recorder folder that initFragment gives
                // FileManager as its root path.
                File appDir = MyApplication.getInstance().getExternalFilesDir("sound_recorder");
                MusicCutter.startCut(activity, fileItem.path, fileItem.name, appDir.getAbsolutePath());
            } else if (item.getItemId() == R.id.menu_rename) {
                if(playState == 1){
                    pausePlaying();
                }
                renameSelected();
            } else if (item.getItemId() == R.id.menu_set_ringtone) {
                if(playState == 1){
                    pausePlaying();
                }
                setRingtone();
            } else if (item.getItemId() == R.id.menu_share) {
                if(playState == 1){
                    pausePlaying();
                }
                shareSelected();
            } else if (item.getItemId() == R.id.menu_delete) {
                if(playState == 1){
                    pausePlaying();
                }
                deleteSelected();
            }

            if (fileManager != null) {
                fileManager.finishAction();
            }
            menu.dismiss();
            return true;
        }

        @Override
        public void onMoreClick(View anchor, FileItem fileItem, int position) {
            PopupMenu menu = new PopupMenu(activity, anchor, Gravity.END);
            menu.getMenuInflater().inflate(R.menu.popup_item_more_menu, menu.getMenu());
            // The lambda captures this row's file and position, so the entry acts on the row the
            // menu was opened from.
            menu.setOnMenuItemClickListener(item -> handleMenuItem(fileItem, position, menu, item));
            menu.show();
        }
    };



    /**
     * Sorts fileList in place by modified time, duration or size, descending unless ascending is
     * set. It then re-finds the playing file so the highlight and currentIndex follow it, and
     * redraws. Any other sortBy value leaves the list as it was; for example, sizes 3, 9, 5 sorted
     * descending give 9, 5, 3.
     */
    public void sortFiles(String sortBy, boolean ascending){

        switch (sortBy){
            case "date":
                // Collections.sort is stable, so files with equal keys keep their previous
                // relative order.
                Collections.sort(fileList, (lhs, rhs) -> {
                    if(ascending){
                        if(lhs.modified > rhs.modified){
                            return 1;
                        }else if(lhs.modified < rhs.modified){
                            return -1;
                        }else {
                            return 0;
                        }
                    }else {
                        if(lhs.modified < rhs.modified){
                            return 1;
                        }else if(lhs.modified > rhs.modified){
                            return -1;
                        }else {
                            return 0;
                        }
                    }
                });

                // Skipped before the adapter exists, because selectItemByPath casts and uses it.
                if(adapter != null){
                    if(playingPath != null){
                        selectItemByPath(playingPath);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            case "duration":
                Collections.sort(fileList, (lhs, rhs) -> {
                    if(ascending){
                        if(lhs.duration > rhs.duration){
                            return 1;
                        }else if(lhs.duration < rhs.duration){
                            return -1;
                        }else {
                            return 0;
                        }
                    }else {
                        if(lhs.duration < rhs.duration){
                            return 1;
                        }else if(lhs.duration > rhs.duration){
                            return -1;
                        }else {
                            return 0;
                        }
                    }
                });
                if(adapter != null){
                    if(playingPath != null){
                        selectItemByPath(playingPath);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            case "size":
                Collections.sort(fileList, (lhs, rhs) -> {
                    if(ascending){
                        if(lhs.size > rhs.size){
                            return 1;
                        }else if(lhs.size < rhs.size){
                            return -1;
                        }else {
                            return 0;
                        }
                    }else {
                        if(lhs.size < rhs.size){
                            return 1;
                        }else if(lhs.size > rhs.size){
                            return -1;
                        }else {
                            return 0;
                        }
                    }
                });
                if(adapter != null){
                    if(playingPath != null){
                        selectItemByPath(playingPath);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Always reports back as handled. On the files page it calls refreshAfterChange; on any other
     * page it returns the pager to page 0. With no activity attached, nothing happens.
     */
    @Override
    public boolean onBackPressed() {
        if(getActivity() != null){
            if (((MainActivity) getActivity()).isOnFilesPage()) {
                refreshAfterChange(false);
            } else {
                ((MainActivity) getActivity()).getViewPager().setCurrentItem(0);
            }
        }
        return true;
    }

    /**
     * Registered in initFragment for the action MusicCutter.getRefreshAction returns; each such
     * broadcast reloads the list on the UI thread.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    }


    /**
     * Finds playPath in fileList and, only while the player bar is hidden, shows the bar and moves
     * the highlight there; with the bar already visible or the path absent, nothing changes.
     * Unlike selectItemByPath, it leaves currentIndex alone and does not redraw.
     */
    public void selectPlayingItem(String playPath ){
        int selectedIndex = -1;
        if(fileList != null && fileList.size() > 0&&playPath!=null){
            for (int i = 0; i< fileList.size(); i++){
                FileItem tmpFileItem = fileList.get(i);
                if(playPath.equals(tmpFileItem.path)){
                    selectedIndex = i;
                    break;
                }
            }
        }

        if(selectedIndex != -1){
            if(playLayout.getVisibility() == View.GONE){
                playLayout.setVisibility(View.VISIBLE);
                ((FileListAdapter) adapter).setSelectedPosition(selectedIndex);
            }
        }
    }

    /**
     * Acts on whatever FileManager holds as selected, and does nothing once onDestroy has nulled
     * fileManager; the wrappers below follow the same pattern.
     */
    public void deleteSelected() {
        if (fileManager != null) {
            fileManager.deleteSelectedFiles();
        }
    }

    /**
     * Reached from setRingtone and onActivityResult after the storage and write-settings checks
     * pass.
     */
    public void doSetRingtone() {
        if (fileManager != null) {
            fileManager.setAsRingtone(getActivity());
        }
    }

    public void shareSelected() {
        if (fileManager != null) {
            fileManager.shareFiles(getContext());
        }
    }

    public void renameSelected() {
        if (fileManager != null) {
            fileManager.showRenameDialog(activity);
        }
    }

    /**
     * Pauses rather than stops, so the player and playingPath remain and the same file can resume;
     * only the bar and the highlight go away.
     */
    public void hidePlayLayout(){
        if(playState == 1){
            pausePlaying();
        }
        if(playLayout.getVisibility() == View.VISIBLE){
            playLayout.setVisibility(View.GONE);
            ((FileListAdapter) adapter).setSelectedPosition(-1);
        }
    }

    /**
     * Highlights the file at path, or clears the highlight (-1) when path is null or not in the
     * list, and makes that position the current index, so previous and next step from where the
     * file now is. Does not redraw.
     */
    public void selectItemByPath(String path){
        int selectedPosition = -1;
        if(fileList != null && fileList.size() > 0&&path!=null){
            for (int i = 0; i< fileList.size(); i++){
                FileItem tmpFileItem = fileList.get(i);
                if(path.equals(tmpFileItem.path)){
                    selectedPosition =i;
                    break;
                }
            }
        }
        currentIndex = selectedPosition;
        ((FileListAdapter) adapter).setSelectedPosition(selectedPosition);
    }

    /**
     * Opens the system page where the user allows this package to modify system settings, which
     * Settings.System.canWrite checks before a ringtone is set; the result returns with
     * settingsRequestCode.
     */
    @TargetApi(23)
    private void openWriteSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        startActivityForResult(intent, settingsRequestCode);
    }

    /**
     * The activity reference, the receiver and the play mode come first. FileManager is then
     * rooted at the external sound_recorder folder before the adapter is built, and reloadData
     * scans at once, since runOnUiThread runs immediately on the UI thread. Listeners go last,
     * onto the views findViews looked up.
     */
    private void initFragment() {
        activity = ((MainActivity) getActivity());

        refreshReceiver = new FileViewFragment.RefreshReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MusicCutter.getRefreshAction(activity));
        // Unregistered in onDestroy through the same activity reference.
        activity.registerReceiver(refreshReceiver, intentFilter);

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The play mode persists under play_mode and defaults to 0 when nothing is saved.
        playMode = preferences.getInt("play_mode", 0);

        fileManager = new FileManager(this);
        String path = null;
        try{
            if(getContext() != null){
                File appDir = getContext().getExternalFilesDir("sound_recorder");
                path = "" + appDir;
                fileManager.setRootPath(path);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        fileManager.setViewMode(FileManager.ViewMode.View);

        // Built over fileList itself, so refills and in-place sorts appear once the adapter is
        // notified.
        adapter = new FileListAdapter(activity,
                activity.getApplicationContext(), R.layout.file_list_item, fileList, fileManager, moreListener);
        fileListView.setAdapter(adapter);
        reloadData();

        shareButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        ringtoneButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        playModeButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        playPauseLayout.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    /**
     * Needs rootView from onCreateView and must run before initFragment, which attaches listeners
     * to these fields.
     */
    private void findViews() {
        fileListView = (ListView) rootView.findViewById(R.id.file_path_list);

        playLayout = (LinearLayout) rootView.findViewById(R.id.play_layout);
        playModeButton = (ImageView) rootView.findViewById(R.id.iv_play_mode);
        playTitleView = (TextView) rootView.findViewById(R.id.tv_play_record_title);
        closeButton = (ImageView) rootView.findViewById(R.id.iv_play_view_close);
        startTimeView = (TextView) rootView.findViewById(R.id.tv_start_time);
        totalTimeView = (TextView) rootView.findViewById(R.id.tv_total_time);
        playSeekBar = (SeekBar) rootView.findViewById(R.id.play_seek_bar);
        playSeekBar.setOnSeekBarChangeListener(seekBarListener);
        playPauseButton = (PlayPauseButton) rootView.findViewById(R.id.mPlayPauseButton);
        playPauseLayout = (FrameLayout) rootView.findViewById(R.id.mPlayPauseButton_layout);

        forwardButton = (ImageButton) rootView.findViewById(R.id.forwardButton);
        nextButton = (ImageButton) rootView.findViewById(R.id.nextButton);


        operationBar = (LinearLayout) rootView.findViewById(R.id.file_list_ll_operation_bar);
        shareButton = (ImageView) rootView.findViewById(R.id.file_list_iv_share);
        editButton = (ImageView) rootView.findViewById(R.id.file_list_iv_edit);
        ringtoneButton = (ImageView) rootView.findViewById(R.id.file_list_iv_ringtone);
        deleteButton = (ImageView) rootView.findViewById(R.id.file_list_iv_delete);
    }

    /**
     * Keeps the player and its position so startPlayback's paused branch can resume; audio focus
     * is not given up here.
     */
    public void pausePlaying() {
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.pause();
        setPlayState(2);
    }

    /**
     * Outside selection mode a click plays the file; inside it, the click toggles the row's
     * checkbox and refreshes the operation buttons.
     */
    @Override
    public void onFileItemClick(FileItem file, int index) {
        if (!((FileListAdapter) adapter).isSelectionMode()) {
            currentIndex = index;

            selectedPath = file.path;
            // Switching files while playing keeps state 1, so startPlayback reopens. Otherwise the
            // state drops to 0 and focus is given up, so a paused player for the old file is
            // released instead of resumed.
            if (playingPath != null && !playingPath.equals(selectedPath)) {
                if (playState == 1) {
                    setPlayState(1);
                } else {
                    setPlayState(0);
                    PlaybackManager.abandonFocus(activity);
                }
            }

            startPlayback();
            ((FileListAdapter) adapter).setSelectedPosition(currentIndex);

        } else {
            ((FileListAdapter) adapter).toggleItemChecked(index, fileList.size());
            updateOperationButtons();
        }
        adapter.notifyDataSetInvalidated();
    }

    /**
     * refreshAfterChange runs every time; the saved sort is reapplied only when reload is set.
     */
    @Override
    public void onStateChanged(boolean animated, boolean reload) {
        refreshAfterChange(animated);

        if (reload) {
            applySortSettings();
        }
    }

    /**
     * Math.random stays below 1, so the index stays inside the list: with 4 files, a draw of 0.99
     * gives 3. For an empty list the index becomes 0 and the size check skips playback.
     */
    protected void playRandom() {
        currentIndex = (int) (Math.random() * fileList.size());
        if (fileList.size() != 0) {
            selectedPath = fileList.get(currentIndex).path;
            // Stopping first leaves the stopped state, so startPlayback opens the new file rather
            // than resuming the old player.
            stopPlayback();
            startPlayback();
            ((FileListAdapter) adapter).setSelectedPosition(currentIndex);
            adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Two gates: storage permission first, requested with code 102, whose answer arrives in
     * onRequestPermissionsResult; then, from API 23, the write-settings permission, for which the
     * user is sent to the settings page.
     */
    private void setRingtone() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, StoragePermissions.PERMISSIONS, 102);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(activity.getApplicationContext())) {
                    doSetRingtone();
                } else {
                    openWriteSettings();
                }
            } else {
                doSetRingtone();
            }
        }
    }

    /**
     * Views are looked up and wired here, once the hosting activity exists, because initFragment
     * casts getActivity to MainActivity.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        findViews();

        initFragment();
    }

    /**
     * Back from the write-settings page, the ringtone is set only if the permission is now
     * granted; a refusal leads to nothing further.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == settingsRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean retVal = Settings.System.canWrite(activity.getApplicationContext());
                if (retVal) {
                    doSetRingtone();
                }
            }
        }

        if (requestCode == refreshRequestCode) {
            refreshAfterChange(false);
        }
    }

    /**
     * One handler for both the operation bar and the player bar, dispatched by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.file_list_iv_share:
                shareSelected();
                break;
            case R.id.file_list_iv_edit:
                renameSelected();
                break;
            case R.id.file_list_iv_ringtone:
                setRingtone();
                break;
            case R.id.file_list_iv_delete:
                deleteSelected();
                break;
            case R.id.iv_play_mode:
                togglePlayMode();
                break;
            case R.id.iv_play_view_close:
                // Close stops and releases the player and clears the highlight, unlike
                // hidePlayLayout, which only pauses.
                stopPlayback();
                ((FileListAdapter) adapter).setSelectedPosition(-1);
                adapter.notifyDataSetInvalidated();
                break;
            case R.id.mPlayPauseButton_layout:
                // Any state other than playing goes to startPlayback, which resumes when paused
                // and reopens selectedPath when stopped.
                if (playState == 1) {
                    pausePlaying();
                } else {
                    startPlayback();
                }
                break;
            case R.id.forwardButton:
                playPrevious();
                break;
            case R.id.nextButton:
                playNext();
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragmnet_file_list_layout, container, false);


        return rootView;
    }

    /**
     * Stops playback while the handler still exists, clears the shared check map, unregisters the
     * receiver, then removes every pending callback including progressUpdater.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopPlayback();

        if (checkedStates != null) {
            checkedStates.clear();
            checkedStates = null;
        }

        if (refreshReceiver != null) {
            activity.unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }

        if (fileManager != null) {
            fileManager = null;
        }

        if (handler != null) {
            handler.removeCallbacks(progressUpdater);
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Handles the code 102 request from setRingtone. Each granted entry leads to the
     * write-settings page on API 23 and later, and does nothing below that. Each refused entry
     * gets its own non-cancelable dialog, so several refusals show several dialogs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (102 == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        openWriteSettings();
                    }
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getString(R.string.tip));
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setMessage(getString(R.string.storage_or_read_permission));
                    // Copied into a final local so the lambda captures this entry's index.
                    final int index = i;
                    builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> onPermissionDialogResult(permissions, index, dialog, which));

                    builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());

                    builder.setCancelable(false);
                    builder.create().show();
                }
            }
        }
    }

    /**
     * When shouldShowRequestPermissionRationale is false, which after a refusal means the system
     * will not prompt again, it opens the write-settings page, or the app details page if
     * IntentUtils gives no such intent. Otherwise it calls setRingtone again, which asks once
     * more.
     */
    private void onPermissionDialogResult(String[] permissions, int index, DialogInterface dialog, int which) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[index])) {

            Intent intent = IntentUtils.getManageWriteIntent(activity);
            if (intent == null) {
                intent = IntentUtils.getAppDetailsIntent(activity);
            }
            startActivity(intent);
        } else {
            setRingtone();
        }
    }

    /**
     * Rename and ringtone are enabled only with exactly one file selected, share and delete with
     * one or more; enabled icons are tinted white and disabled ones translucent white. With 3
     * selected, rename and ringtone are off while share and delete are on.
     */
    private void updateOperationButtons() {
        if (fileManager == null) {
            return;
        }

        if (fileManager.getSelectedItems().size() == 1) {
            Drawable edit = ResourcesCompat.getDrawable(
                    activity.getResources(), R.drawable.edit, null);
            editButton.setImageDrawable(DrawableUtils.tint(edit, activity.getResources().getColor(R.color.white)));
            Drawable ringtone = ResourcesCompat.getDrawable(
                    activity.getResources(), R.drawable.ic_ring_tone, null);
            ringtoneButton.setImageDrawable(DrawableUtils.tint(ringtone, activity.getResources().getColor(R.color.white)));
            editButton.setEnabled(true);
            ringtoneButton.setEnabled(true);
        } else {
            Drawable edit = ResourcesCompat.getDrawable(
                    activity.getResources(), R.drawable.edit, null);
            editButton.setImageDrawable(DrawableUtils.tint(edit, activity.getResources().getColor(R.color.translucent_white)));
            Drawable ringtone = ResourcesCompat.getDrawable(
                    activity.getResources(), R.drawable.ic_ring_tone, null);
            ringtoneButton.setImageDrawable(DrawableUtils.tint(ringtone, activity.getResources().getColor(R.color.translucent_white)));
            if (editButton.isEnabled()) {
                editButton.setEnabled(false);
            }

            if (ringtoneButton.isEnabled()) {
                ringtoneButton.setEnabled(false);
            }
        }

        if (fileManager.getSelectedItems().size() == 0) {
            Drawable share = ResourcesCompat.getDrawable(
                    activity.getResources(), R.drawable.share, null);
            shareButton.setImageDrawable(DrawableUtils.tint(share, activity.getResources().getColor(R.color.translucent_white)));
            Drawable delete = ResourcesCompat.getDrawable(
                    activity.getResources(), R.drawable.delete, null);
            deleteButton.setImageDrawable(DrawableUtils.tint(delete, activity.getResources().getColor(R.color.translucent_white)));
            if (shareButton.isEnabled()) {
                shareButton.setEnabled(false);
            }

            if (deleteButton.isEnabled()) {
                deleteButton.setEnabled(false);
            }
        } else {
            Drawable share = ResourcesCompat.getDrawable(
                    activity.getResources(), R.drawable.share, null);
            shareButton.setImageDrawable(DrawableUtils.tint(share, activity.getResources().getColor(R.color.white)));
            Drawable delete = ResourcesCompat.getDrawable(
                    activity.getResources(), R.drawable.delete, null);
            deleteButton.setImageDrawable(DrawableUtils.tint(delete, activity.getResources().getColor(R.color.white)));
            if (!shareButton.isEnabled()) {
                shareButton.setEnabled(true);
            }

            if (!deleteButton.isEnabled()) {
                deleteButton.setEnabled(true);
            }
        }
    }

    /**
     * Checks storage, which may ask FileManager to rescan, then reapplies the saved sort.
     */
    private void reloadFiles() {
        updateStorageState();
        applySortSettings();
    }

    /**
     * Without storage it shows the unavailable page, hides the list and skips the rescan, leaving
     * the previous list data in place.
     */
    public void updateStorageState() {
        boolean storageAvailable = FileUtils.isStorageAvailable();
        if (rootView != null) {
            rootView.findViewById(R.id.sd_not_available_page).setVisibility(storageAvailable ?
                    View.GONE : View.VISIBLE);
        }

        if (fileListView != null) {
            fileListView.setVisibility(storageAvailable ? View.VISIBLE : View.GONE);
        }

        if (storageAvailable && fileManager != null) {
            fileManager.refreshList();
        }
    }

    private void setEmptyViewVisible(boolean visible) {
        View emptyContainer = rootView.findViewById(R.id.empty_view);
        if (emptyContainer != null) {
            emptyContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Defaults to date, descending, when nothing is saved.
     */
    public void applySortSettings() {
        sortFiles(preferences.getString("sort_mode", "date"),
                preferences.getBoolean("is_ascending", false));
    }

    @Override
    public void onLoadFinished() {

    }

    /**
     * May be called from any thread; the work moves to the UI thread because it touches views.
     */
    @Override
    public void reloadData() {
        runOnUi(this::reloadFiles);
    }

    @Override
    public void runOnUi(Runnable action) {
        activity.runOnUiThread(action);
    }

    /**
     * Overrides Fragment.getContext to return the MainActivity captured in initFragment, so it is
     * null before initFragment sets it.
     */
    @Override
    public Context getContext() {
        return activity;
    }

    /**
     * Returns null for any position outside 0 to size-1, including -1, instead of throwing.
     */
    @Override
    public FileItem getItem(int position) {
        if (position >= 0 && position <= fileList.size() - 1) {
            return fileList.get(position);
        }

        return null;
    }

    @Override
    public void onItemSelected(FileItem item) {

    }

    /**
     * Pauses only when playing, keeping the player for a later resume.
     */
    @Override
    public void onHostStop() {
        if (playState == 1) {
            pausePlaying();
        }
    }

    /**
     * Looks the id up in this fragment's root layout.
     */
    @Override
    public View findView(int viewId) {
        return rootView.findViewById(viewId);
    }

    /**
     * Returns false without touching fileList when currentPath is not an existing directory;
     * otherwise it clears and refills the list. Only supported files that pass FileManager's
     * filter are kept. The list is sorted with the given order and the empty view follows the
     * count; the adapter is not notified here.
     */
    @Override
    public boolean loadFiles(String currentPath, SortOrder sortOrder) {
        File dir = new File(currentPath);
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }

        fileList.clear();

        File[] files = dir.listFiles();
        // listFiles gives null on an I/O error; the list stays cleared, success is reported, and
        // the empty view is left unchanged.
        if (files == null) {
            return true;
        }

        for (File file : files) {
            if (fileManager.isFilterEnabled() && fileManager.isFiltered(file.getPath())) {
                continue;
            }

            if (FileUtils.isSupportedFile(file.getAbsolutePath())) {
                FileItem fileItem = FileUtils.createFileItem(file, null, StorageRegistry.getInstance().getDefaultStorage());
                // Drops items whose name contains this marker string.
                if (fileItem != null && !fileItem.name.contains("FenvaroRecorderTemporaryFileRecorder")) {
                    fileList.add(fileItem);
                }
            }
        }

        sortWith(sortOrder);

        // The empty view is shown exactly when no file survived the filters.
        setEmptyViewVisible(fileList.size() == 0);

        return true;
    }

    /**
     * Sorts in place with the comparator SortOrder supplies, without notifying the adapter.
     */
    public void sortWith(SortOrder sortOrder) {
        Collections.sort(fileList, sortOrder.getComparator());
    }

    /**
     * Losing audio focus pauses, keeping the player for a later resume.
     */
    @Override
    public void onFocusLost() {
        if (playState == 1) {
            pausePlaying();
        }
    }

    /**
     * Returns at once when nothing has been chosen. Both the resume path and the successful open
     * path end by marking the state playing and requesting audio focus.
     */
    public void startPlayback() {
        if (selectedPath == null) {
            return;
        }

        // Three paths by state. Paused resumes the existing player. Playing releases the current
        // player and opens selectedPath anew. Stopped releases a player that is left, one that
        // completed or was paused before a switch of file, and opens selectedPath.
        if (playState == 2) {
            mediaPlayer.start();
        } else {
            if (playState == 1) {
                PlaybackManager.abandonFocus(activity);
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            } else if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // Registers this fragment as PlaybackManager's listener on each open.
            PlaybackManager.registerListener(this);

            playingPath = selectedPath;

            playLayout.setVisibility(View.VISIBLE);
            // The title is the name of the file being opened, so an index left stale by a re-sort
            // or reload cannot show another file's name or point past the list.
            playTitleView.setText(new File(playingPath).getName());

            // The mode icon is reset on each open to match playMode.
            if (playMode == 0) {
                playModeButton.setImageResource(R.drawable.ic_close_loop);
            } else if (playMode == 1) {
                playModeButton.setImageResource(R.drawable.ic_single_loop);
            } else if (playMode == 2) {
                playModeButton.setImageResource(R.drawable.ic_loop);
            }

            boolean opened = false;
            try {
                mediaPlayer = new MediaPlayer();

                mediaPlayer.setDataSource(playingPath);

                // prepare blocks until the file is ready; an unreadable file throws here and falls
                // into the catches below.
                mediaPlayer.prepare();
                // Whole seconds for the total label, while the seek bar's max stays in
                // milliseconds to match getCurrentPosition; a 95500 ms file shows 01:35.
                int duration = mediaPlayer.getDuration() / 1000;

                if (playSeekBar != null) {
                    playSeekBar.setMax(mediaPlayer.getDuration());
                    playSeekBar.setProgress(0);
                }

                if (totalTimeView != null) {
                    int minutes = duration / 60;
                    int seconds = duration % 60;
                    totalTimeView.setText(String.format("%02d:%02d", minutes, seconds));
                }

                mediaPlayer.start();

                mediaPlayer.setOnCompletionListener(this::onPlaybackCompleted);
                // Each successful open posts the progress loop, which stops on its own once
                // mediaPlayer is null.
                handler.post(progressUpdater);
                opened = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A file that cannot be opened or prepared leaves no player and the stopped state, so
            // a later pause or seek never reaches an unprepared player.
            if (!opened) {
                mediaPlayer.release();
                mediaPlayer = null;
                setPlayState(0);
                return;
            }
        }

        setPlayState(1);
        PlaybackManager.requestFocus(activity);
    }

    /**
     * Always hides the player bar and clears playingPath, even when nothing is loaded. A stopped
     * player, one that completed, is released; a playing or paused one is stopped and released
     * while the seek bar exists.
     */
    public void stopPlayback() {
        if (playLayout != null) {
            playLayout.setVisibility(View.GONE);
        }

        playingPath = null;

        if (mediaPlayer == null) {
            return;
        }

        if (playState == 0) {
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }

        if (playSeekBar == null) {
            return;
        }

        playSeekBar.setProgress(0);
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;

        setPlayState(0);
        PlaybackManager.abandonFocus(activity);
    }

    @Override
    public void onPlayerIdle() {

    }

    // Play mode 0 stops, 1 repeats the current file, 2 moves on to the next file
    private void onPlaybackCompleted(MediaPlayer mr) {
        // The state is written directly rather than through setPlayState, so the button changes
        // here only in mode 0; in modes 1 and 2, startPlayback marks it playing again. State 0
        // also makes the next open release the finished player.
        playState = 0;

        PlaybackManager.abandonFocus(activity);

        if (playMode == 0) {
            if (playPauseButton != null) {
                playPauseButton.setPlayed(false);
                playPauseButton.refreshState();
            }
        } else if (playMode == 1) {
            startPlayback();
        } else if (playMode == 2) {
            playNext();
        }
    }

    /**
     * From the first row, or from -1 when the playing file was not found after a re-sort, it wraps
     * to the last row: with 5 files, index 0 becomes 4.
     */
    private void playPrevious() {
        if (fileList.size() == 0) {
            return;
        }

        if (isSequential) {
            if (currentIndex > 0) {
                currentIndex--;
                if (fileList.size() > currentIndex) {
                    selectedPath = fileList.get(this.currentIndex).path;
                    stopPlayback();
                    startPlayback();
                    ((FileListAdapter) adapter).setSelectedPosition(currentIndex);
                    adapter.notifyDataSetInvalidated();
                }
            } else {
                currentIndex = fileList.size() - 1;
                if (fileList.size() > currentIndex) {
                    selectedPath = fileList.get(this.currentIndex).path;
                    stopPlayback();
                    startPlayback();
                    ((FileListAdapter) adapter).setSelectedPosition(currentIndex);
                    adapter.notifyDataSetInvalidated();
                }
            }
        } else {
            playRandom();
        }
    }

    /**
     * Wraps to 0 from the last row, from -1, and from an index past the end after the list shrank:
     * with 5 files, index 4 becomes 0. Mode 2 calls this on completion, so playback cycles through
     * the whole list.
     */
    private void playNext() {
        if (fileList.size() == 0) {
            return;
        }

        if (isSequential) {
            if (currentIndex < fileList.size() - 1 && currentIndex >= 0) {
                currentIndex++;
            } else {
                currentIndex = 0;
            }

            selectedPath = fileList.get(this.currentIndex).path;
            stopPlayback();
            startPlayback();
            ((FileListAdapter) adapter).setSelectedPosition(currentIndex);
            adapter.notifyDataSetInvalidated();
        } else {
            playRandom();
        }

    }

    /**
     * A call with the current state returns early. So does any call before findViews sets
     * playPauseButton, and in that case playState itself is left unchanged.
     */
    public void setPlayState(int state) {
        if (state == playState) {
            return;
        }

        if (playPauseButton == null) {
            return;
        }

        playState = state;
        switch (playState) {
            case 1: {
                playPauseButton.setPlayed(true);
                playPauseButton.refreshState();
                break;
            }
            // Paused and stopped look the same on the button.
            case 2:
            case 0: {
                playPauseButton.setPlayed(false);
                playPauseButton.refreshState();
                break;
            }
        }
    }

    /**
     * Cycles 0, 1, 2 and back to 0, sets the matching icon and saves the mode to play_mode with
     * apply; the new mode takes effect at the next completion.
     */
    private void togglePlayMode() {
        if (playMode == 0) {
            playMode = 1;
            playModeButton.setImageResource(R.drawable.ic_single_loop);
        } else if (playMode == 1) {
            playMode = 2;
            playModeButton.setImageResource(R.drawable.ic_loop);
        } else if (playMode == 2) {
            playMode = 0;
            playModeButton.setImageResource(R.drawable.ic_close_loop);
        }
        preferences.edit().putInt("play_mode", playMode).apply();
    }

    /**
     * Re-finds the playing file, or stops playback and clears the highlight if its file is gone.
     * It then sets toolbar mode 0 for an empty list and 1 otherwise, hides the operation bar and
     * resets FileManager. The selected count is sent to the activity before that reset.
     */
    public void refreshAfterChange(boolean isAnim) {
        if (fileManager == null) {
            return;
        }

        activity.setFileCount(fileManager.getSelectedItems().size());

        if(playingPath != null){
            // Checks the disk rather than fileList, so a playing file that was renamed or deleted
            // stops playback.
            if(new File(playingPath).exists()){
                selectPlayingItem(playingPath);
            }else {
                ((FileListAdapter) adapter).setSelectedPosition(-1);
                adapter.notifyDataSetInvalidated();
                stopPlayback();
            }
        }

        if (fileList.size() == 0) {
            activity.setToolbarMode(0, false);
        } else {
            activity.setToolbarMode(1, false);
        }


        activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
        activity.invalidateOptionsMenu();

        if (operationBar.getVisibility() == View.VISIBLE) {
            operationBar.setVisibility(View.GONE);
        }

        fileManager.reset();
    }

    /**
     * Ticks every position unless FileManager already reports all files selected, in which case it
     * clears them; for example, 3 of 5 selected ticks all five. FileManager is then synced and the
     * activity's count, toolbar and menu are refreshed.
     */
    public void toggleSelectAll() {

        if (fileList != null) {
            for (int position = 0; position < fileList.size(); position++) {
                // The count is read from FileManager, which these map writes do not change before
                // syncSelection runs.
                if (fileList.size() == fileManager.getSelectedItems().size()) {
                    checkedStates.put(position, false);
                } else {
                    checkedStates.put(position, true);
                }
            }

            if (adapter != null) {
                ((FileListAdapter) adapter).setCheckedStates(checkedStates);
                adapter.notifyDataSetChanged();
            }
        }

        if (fileManager != null) {
            fileManager.syncSelection();
            activity.setFileCount(fileManager.getSelectedItems().size());
            activity.setToolbarMode(2, fileList.size() == fileManager.getSelectedItems().size());
            activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
            activity.invalidateOptionsMenu();
        }

        updateOperationButtons();
    }

    /**
     * On entering selection mode, it pauses and hides the player when currentIndex is not -1 and
     * shows the operation bar. Both entering and leaving go to the adapter, which toggles the row
     * at index when index is not -1.
     */
    @Override
    public void onSelectionModeChanged(boolean enabled, int index) {
        if (enabled) {

            if(currentIndex != -1){
                hidePlayLayout();
            }

            if (operationBar.getVisibility() == View.GONE) {
                operationBar.setVisibility(View.VISIBLE);
            }
        }

        if (adapter != null) {
            ((FileListAdapter) adapter).onSelectionChanged(enabled, index, fileList.size());
            if (enabled) {
                updateOperationButtons();
            }
        }
    }

}
