/*
 * Handles clicks, selection, rename, delete, recovery, sharing and ringtone requests for a list of
 * recordings. It hands work to the host view and to a FileManager that it creates with itself as
 * the listener. The constructor attaches the click and long-click handlers to the ListView. The
 * selection lives in selectedItems, which is filled from a position map or from a single item and
 * is read by delete, recover, rename and share. File operations report back through
 * onOperationFinished, which dismisses any progress dialog and posts the result to the UI thread.
 * There, the toast text depends on inRecoveryMode.
 */
package recorder.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.fenvaro.soundrecorder.dialog.DeleteDialog;
import cn.fenvaro.soundrecorder.dialog.EditNameDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.util.AudioFileManager;
import app.util.PermissionConstants;

import database.CategoryFileStore;
import database.RecordStore;

import entity.CategoryFileEntry;
import entity.RecordEntity;

import tools.audio.sound.voice.recorder.R;

public class RecordingPresenter implements FileManager.FileOperationListener {

    private RecordingListView view;
    private FileManager fileManager;
    private String folderPath;
    private FileSorter fileSorter;
    /**
     * Null until setViewMode is called. The click handlers only check for PickMode.Pick, so null
     * behaves like View.
     */
    private PickMode viewMode;
    /**
     * getSelectedItems returns this list itself, so callers share it. Delete and recover work on
     * copies of it.
     */
    private ArrayList<AudioFile> selectedItems = new ArrayList<>();
    /**
     * Set by recoverSelected and cleared by deleteSelected. showOperationResult reads it to choose
     * between the recovery and deletion toasts.
     */
    private boolean inRecoveryMode = false;
    private Context context;
    private ProgressDialog progressDialog;

    public RecordingPresenter(RecordingListView view,
                              ListView list) {
        this.view = view;
        this.bindListView(list);
        this.context = view.getContext();
        // This presenter is passed as the listener, so finished operations arrive at
        // onOperationFinished and scan requests at onScanRequested.
        this.fileManager = new FileManager(context, this);
        this.fileSorter = new FileSorter();
    }

    private void bindListView(ListView list) {
        list.setLongClickable(false);
        list.setOnItemClickListener(this::handleItemClick);
        list.setOnItemLongClickListener(this::onItemLongClicked);
    }

    public enum PickMode {
        View, Pick
    }


    /**
     * An empty selection shows no dialog. showMoveOption only configures the dialog; the dialog's
     * checkbox value is passed on to deleteFiles.
     */
    private void confirmDelete(final ArrayList<AudioFile> selectionFiles, boolean showMoveOption) {
        // The copy means the dialog's confirm deletes the files selected when the dialog opened,
        // even if selectedItems is cleared or changed while the dialog is up.
        final ArrayList<AudioFile> files = new ArrayList<>(selectionFiles); // Make a copy
        if (!selectionFiles.isEmpty()) {

            DeleteDialog deleteDialog = new DeleteDialog(this.context, showMoveOption, new DeleteDialog.DeleteListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm(boolean checked) {
                    fileManager.deleteFiles(context, files, checked);
                }
            });
            deleteDialog.setCancelable(true);
            deleteDialog.show();
        }
    }


    /**
     * Returns false for an empty name, or when FileManager refuses the rename; in that case it
     * first shows an error dialog, light when resetTheme is 2 and night otherwise. On success it
     * sets item.name, clears the selection, repoints the store rows and reloads, then returns
     * true.
     */
    private boolean renameFile(Context context, AudioFile item,
                               String newName, int resetTheme) {
        if (TextUtils.isEmpty(newName)) {
            return false;
        }
        if (fileManager.renameFile(item, newName)) {
            item.name = newName;
            clearSelectionFlags();
            // item.path still holds the old path at this point, and both store loops match against
            // it. The new path is the old parent folder joined with newName.
            List<RecordEntity> list =RecordStore.getInstance(this.context).getAll();
            boolean isOk = false;
            // Only the first recording row whose path matches is updated, because of the break.
            for (int i = 0; i < list.size(); i++) {
                RecordEntity recordingRecord = list.get(i);
                if (recordingRecord.getPath().equals(item.path)) {
                    recordingRecord.setPath(FileUtils.joinPath(FileUtils.getParentPath(item.path), newName));
                    int id = recordingRecord.getId();
                    RecordStore.getInstance(this.context).update(id, recordingRecord);
                    isOk = true;
                    break;
                }
            }

            CategoryFileStore categoryFileStore =CategoryFileStore.getInstance(context);
            List<CategoryFileEntry> categoryEntries = categoryFileStore.getAll();
            // Unlike the recording loop, this updates every category row with the old path.
            for (int i = 0; i < categoryEntries.size(); i++) {
                CategoryFileEntry categoryEntry = categoryEntries.get(i);
                if (Objects.equals(item.path, categoryEntry.getPath())) {
                    categoryEntry.setPath(FileUtils.joinPath(FileUtils.getParentPath(item.path), newName));
                    categoryFileStore.update(categoryEntry.getId(), categoryEntry);
                }
            }
            // isOk is true only when a recording row matched, so the category refresh happens only
            // in that case.
            reload(isOk);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context,
                    resetTheme == 2 ? R.style.LightDialog : R.style.NightDialog);
            builder.setMessage(this.context.getString(R.string.fail_to_rename))
                    .setPositiveButton(R.string.ok, null).create().show();
            return false;
        }
        return true;
    }

    /**
     * Looks only at the last three characters. "mp3" and "amr" map to themselves, while any other
     * ending, and a null path, give "3gpp". For example, "take.m4a" gives "3gpp".
     */
    private String getFileFormat(String curFilePath) {
        if (curFilePath == null) {
            return "3gpp";
        } else {
            String suffix = curFilePath.substring(curFilePath.length() - 3, curFilePath.length());
            String format;
            switch (suffix) {
                case "mp3":
                    format = "mp3";
                    break;
                case "amr":
                    format = "amr";
                    break;
                default:
                    format = "3gpp";
                    break;
            }
            return format;
        }
    }

    /**
     * Tells the view that work is done after a reload and that records changed, then shows the
     * recovery or deletion success toast according to inRecoveryMode.
     */
    private void showOperationResult() {
        view.onDone(true);
        view.onRecordsUpdated(true);
        if (!inRecoveryMode) {
            Toast.makeText(this.context, this.context.getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.context, this.context.getString(R.string.recovery_succeeded),
                    Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Ignores folders and positions that have no item. In Pick mode a long press picks the item
     * just as a click does; otherwise it puts the view into selection mode at that position.
     */
    public void handleItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        AudioFile item = this.view.getItem(position);
        if (item == null) {
            return;
        }
        if (!item.isFolder) {
            if (this.viewMode == PickMode.Pick ) {
                this.view.pickItem(item);
            } else {
                startSelection(item, position);
            }
        }
    }

    @Override
    public void onOperationFinished() {

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Posting through the view's runOnUiThread keeps the view callbacks and the toast on the
        // UI thread, whatever thread reports completion.
        this.view.runOnUiThread(this::showOperationResult);
    }


    /**
     * Leaves recovery mode so the finish toast reports a deletion. showMoveOption is passed on to
     * the dialog.
     */
    public void deleteSelected(boolean showMoveOption) {
        if (inRecoveryMode) {
            inRecoveryMode = false;
        }
        confirmDelete(getSelectedItems(), showMoveOption);
    }


    /**
     * Renames the first selected item only. The name is split so that the user edits just the
     * base: "mp3" and "amr" files keep their last four characters as the extension, and the rest
     * keep five. For example, "memo.3gpp" gives "memo" plus ".3gpp".
     */
    public void showRenameDialog(final Activity activity, final int resetTheme) {
        String extension;
        String name;
        if (getSelectedItems().isEmpty()) {
            return;
        }
        AudioFile item = getSelectedItems().get(0);
        if (getFileFormat(item.name).equals("amr") || getFileFormat(item.name).equals("mp3")) {
            name = item.name.substring(0, item.name.length() - 4);
            extension = item.name.substring(item.name.length() - 4, item.name.length());
        } else if (getFileFormat(item.name).equals("3gpp")) {
            name = item.name.substring(0, item.name.length() - 5);
            extension = item.name.substring(item.name.length() - 5, item.name.length());
        } else {
            name = "";
            extension = "";
        }
        EditNameDialog editNameDialog = new EditNameDialog(activity, activity.getString(R.string.operation_rename),
                name, activity.getString(R.string.operation_rename_message), new EditNameDialog.EditNameListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm(String text) {
                // Empty input does nothing. Names that AudioFileManager rejects show a toast and
                // leave the file as it was. Otherwise the saved extension is put back, so "talk"
                // becomes "talk.mp3".
                if (!TextUtils.isEmpty(text)) {
                    if (AudioFileManager.hasInvalidCharacters(text)) {
                        Toast.makeText(context.getApplicationContext(), R.string.save_error, Toast.LENGTH_SHORT).show();
                    } else {
                        if (renameFile(activity, item, text + extension, resetTheme)) {
                            view.onDone(true);
                        }
                    }
                }
            }
        });
        editNameDialog.show();
    }


    public void setAsRingtone(Activity activity, AudioFile item) {
        // A missing activity, content resolver or item shows a failure toast and stops before the
        // ringtone is set.
        if (activity == null || activity.getContentResolver() == null || item == null) {
            Toast.makeText(activity, context.getString(R.string.ring_set_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        AudioFileManager.setAsRingtone(activity, item);
    }


    public void shareFiles(Context activity, int resetTheme) {
        ArrayList<AudioFile> selectedFiles = getSelectedItems();
        // A single folder anywhere in the selection stops the whole share and shows a dialog, so
        // nothing is sent.
        for (AudioFile file : selectedFiles) {
            if(file.isFolder){
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context,
                        resetTheme == 2 ? R.style.LightDialog : R.style.NightDialog);
                builder.setMessage(R.string.error_info_cant_send_folder)
                        .setPositiveButton(R.string.ok, null).create().show();
                return;
            }
        }
        Intent intent = ShareIntentBuilder.createShareIntent(selectedFiles,activity);
        // A null intent means no selected file could be turned into a Uri, and nothing happens. A
        // missing handler app shows a failure toast.
        if (intent != null) {
            try {
                this.view.startActivityForResult(intent, PermissionConstants.shareRequestCode);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Empties the selection, then sets to false each true entry whose key lies between 0 and
     * map.size()-1. The map holds the caller's position-to-checked state.
     */
    public void clearSelection(HashMap<Integer, Boolean> map) {
        if (selectedItems != null) {
            selectedItems.clear();
        }
        if (map == null || map.isEmpty()) {
            return;
        }
        for (int i = 0; i < map.size(); i++) {
            if (map.get(i) != null && map.get(i)) {
                map.put(i, false);
            }
        }
    }

    public void selectSingle(AudioFile item) {
        if (selectedItems != null) {
            selectedItems.clear();
            selectedItems.add(item);
        }
    }



    public boolean isOperationRunning() {
        // True while FileManager reports that a delete or a recovery is running.
        return fileManager.isDeleting() || fileManager.isRecovering();
    }

    /**
     * Clears the selected flag on each selected item, skipping null entries, then empties the
     * list.
     */
    public void clearSelectionFlags() {
        if (selectedItems.size() > 0) {
            for (AudioFile item : selectedItems) {
                if (item == null) {
                    continue;
                }
                item.selected = false;
            }
            selectedItems.clear();
        }
    }

    public void recoverSelected() {
        if (!inRecoveryMode) {
            // Recovery mode is set before the job starts, so that the finish toast reports a
            // recovery.
            inRecoveryMode = true;
        }
        ArrayList<AudioFile> tempList = new ArrayList<>(getSelectedItems());
        fileManager.recoverFiles(tempList);
    }

    /**
     * Rebuilds the selection from a position-to-checked map, reading keys 0 to map.size()-1 in
     * order. For example, {0:true, 1:false, 2:true} adds the items at positions 0 and 2. With a
     * null view nothing is added.
     */
    public void selectFromMap(HashMap<Integer, Boolean> map) {
        if (selectedItems != null) {
            selectedItems.clear();
        }
        if (map == null || map.size() <= 0) {
            return;
        }
        for (int i = 0; i < map.size(); i++) {
            if (map.get(i) != null) {
                if (map.get(i)) {
                    if (view != null) {
                        AudioFile item = view.getItem(i);
                        selectedItems.add(item);
                    }
                }
            }
        }
    }

    /**
     * Uses the same filtering as a long click. Outside Pick mode the click is passed on to the
     * view's onItemClick.
     */
    public void handleItemClick(AdapterView<?> adapterView, View view, int position,
                                long id) {
        AudioFile item = this.view.getItem(position);
        if (item == null) {
            return;
        }
        if (!item.isFolder) {
            if (this.viewMode == PickMode.Pick ) {
                this.view.pickItem(item);
            } else {
                openItem(item, position);
            }
        }
    }

    private void openItem(AudioFile item, int position) {
        view.onItemClick(item, position);
    }

    private void startSelection(AudioFile item, int position) {
        view.setSelectionMode(true, position);
    }

    private static void onMediaScanned(String path, Uri uri) {
    }

    private boolean onItemLongClicked(@SuppressWarnings("rawtypes") AdapterView parent, View view, int position, long id) {
        handleItemLongClick(parent, view, position, id);
        // Returning true marks the long click as handled.
        return true;
    }


    private void scanMediaFile(String path) {
        // Null paths are skipped, and the scan callback ignores its result.
        if (path == null)
            return;

        MediaScannerConnection.scanFile(context, new String[]{path},
                null, (newPath, uri) -> onMediaScanned(newPath, uri));
    }


    /**
     * Loads folderPath, which only setFolderPath sets, using this presenter's sorter.
     */
    public void reload(boolean refreshCategories) {
        this.view.loadDirectory(this.folderPath, this.fileSorter, refreshCategories);
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public void setViewMode(PickMode mode) {
        this.viewMode = mode;
    }


    @Override
    public void onScanRequested(String path) {
        scanMediaFile(path);
    }

    public AudioFile getItemAt(int position) {
        return view.getItem(position);
    }

    public ArrayList<AudioFile> getSelectedItems() {
        return selectedItems;
    }

    public boolean containsFile(String path) {
        return this.fileManager.containsFile(path);
    }

}
