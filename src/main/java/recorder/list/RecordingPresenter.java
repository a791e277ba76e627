package recorder.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.fenvaro.soundrecorder.dialog.DeleteDialog;
import cn.fenvaro.soundrecorder.dialog.EditNameDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.util.AudioFileManager;
import app.util.PermissionConstants;

import recorder.database.RecordingDatabase;
import recorder.database.RingtoneDatabase;
import recorder.model.RecordingRecord;
import recorder.model.RingtoneRecord;

import tools.audio.sound.voice.recorder.R;

/**
 * Drives the recordings list. It turns clicks into open, pick or selection, and runs delete,
 * recover, rename, share and ringtone actions on the current selection. FileManager reports back
 * through the listener methods.
 */
public class RecordingPresenter implements FileManager.FileOperationListener {

    private RecordingListView view;
    private FileManager fileManager;
    private String folderPath;
    private FileSorter fileSorter;
    private PickMode viewMode;
    private ArrayList<AudioFile> selectedItems = new ArrayList<>();
    private boolean inRecoveryMode = false;
    private Context context;
    private ProgressDialog progressDialog;

    public RecordingPresenter(RecordingListView view,
                              ListView list) {
        this.view = view;
        this.bindListView(list);
        this.fileManager = new FileManager(this);
        this.fileSorter = new FileSorter();
        this.context = view.getContext();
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
     * An empty selection shows no dialog. isRecord only configures the dialog; the dialog's
     * checkbox value is passed on to deleteFiles.
     */
    private void confirmDelete(final ArrayList<AudioFile> selectionFiles, boolean isRecord) {
        // Copied so the dialog deletes the files chosen now, even if selectedItems is cleared or
        // changed before the user confirms.
        final ArrayList<AudioFile> files = new ArrayList<>(selectionFiles); // Make a copy
        if (!selectionFiles.isEmpty()) {

            DeleteDialog deleteDialog = new DeleteDialog(this.context, isRecord, new DeleteDialog.DeleteListener() {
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
     * Returns false for an empty name, and returns false after showing an error dialog when the
     * rename fails. On success it updates the item's name, clears the selection, moves database
     * rows from the old path, then reloads.
     */
    private boolean renameFile(Context context, AudioFile item,
                               String newName, int resetTheme) {
        if (TextUtils.isEmpty(newName)) {
            return false;
        }
        if (fileManager.renameFile(item, newName)) {
            // Only the name changes here. item.path still holds the old path, which both database
            // loops below match against.
            item.name = newName;
            clearSelectionFlags();
            // Only the first recording row with the old path is moved. Whether one was found is
            // passed to reload.
            List<RecordingRecord> list =RecordingDatabase.getInstance(this.context).getAll();
            boolean isOk = false;
            for (int i = 0; i < list.size(); i++) {
                RecordingRecord recordingRecord = list.get(i);
                if (recordingRecord.getPath().equals(item.path)) {
                    recordingRecord.setPath(FileUtils.joinPath(FileUtils.getParentPath(item.path), newName));
                    int id = recordingRecord.getId();
                    RecordingDatabase.getInstance(this.context).update(id, recordingRecord);
                    isOk = true;
                    break;
                }
            }

            RingtoneDatabase ringtoneDatabase =RingtoneDatabase.getInstance(context);
            List<RingtoneRecord> ringtoneRecords = ringtoneDatabase.getAll();
            // Unlike the recording loop, this updates every ringtone row with the old path.
            for (int i = 0; i < ringtoneRecords.size(); i++) {
                RingtoneRecord ringtoneRecord = ringtoneRecords.get(i);
                if (Objects.equals(item.path, ringtoneRecord.getPath())) {
                    ringtoneRecord.setPath(FileUtils.joinPath(FileUtils.getParentPath(item.path), newName));
                    ringtoneDatabase.update(ringtoneRecord.getId(), ringtoneRecord);
                }
            }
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
     * Decides by the last three characters, so the path must have at least three. "mp3" and "amr"
     * map to their own types, null gives audio/amr, and anything else, e.g. "a.wav", gives
     * audio/3gpp.
     */
    public static String getMimeType(String curFilePath) {
        if (curFilePath == null) {
            return "audio/amr";
        } else {
            String stestfix = curFilePath.substring(curFilePath.length() - 3, curFilePath.length());
            String mime_type;
            switch (stestfix) {
                case "mp3":
                    mime_type = "audio/mp3";
                    break;
                case "amr":
                    mime_type = "audio/amr";
                    break;
                default:
                    mime_type = "audio/3gpp";
                    break;
            }
            return mime_type;
        }
    }

    /**
     * Uses the same three-character suffix rule. "3gpp" is also the result for null and for every
     * unknown suffix.
     */
    private String getFileFormat(String curFilePath) {
        if (curFilePath == null) {
            return "3gpp";
        } else {
            String stestfix = curFilePath.substring(curFilePath.length() - 3, curFilePath.length());
            String format;
            switch (stestfix) {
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
     * Leaves selection mode and refreshes the list. The toast text depends on whether the last
     * operation was a recovery.
     */
    private void showOperationResult() {
        view.setSelectionMode(true);
        view.refreshAdapter(true);
        if (!inRecoveryMode) {
            Toast.makeText(this.context, this.context.getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.context, this.context.getString(R.string.recovery_succeeded),
                    Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Long-click path. Missing positions and folders are ignored. Pick mode returns the file;
     * otherwise selection mode starts at this position.
     */
    public void onItemClicked(AdapterView<?> adapterView, View view, int position, long id) {
        AudioFile item = this.view.getItem(position);
        if (item == null) {
            String rLog = "file does not exist on position:" + position;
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
        // Posted through the view so the list refresh and toast run on the UI thread, whatever
        // thread calls back.
        this.view.runOnUiThread(this::showOperationResult);
    }


    /**
     * Leaves recovery mode so the finish toast reports a deletion. checked reaches the dialog as
     * its isRecord flag.
     */
    public void deleteSelected(boolean checked) {
        if (inRecoveryMode) {
            inRecoveryMode = false;
        }
        confirmDelete(getSelectedItems(), checked);
    }


    /**
     * Works on the first selected item only. The name is split so the user edits just the base and
     * the extension is added back on confirm. "memo.mp3" becomes "memo" and ".mp3". Names not
     * ending in mp3 or amr are split five characters from the end, as for "memo.3gpp".
     */
    public void showRenameDialog(final Activity activity, final int resetTheme) {
        String extend;
        String name;
        if (getSelectedItems().isEmpty()) {
            return;
        }
        AudioFile item = getSelectedItems().get(0);
        if (getFileFormat(item.name).equals("amr") || getFileFormat(item.name).equals("mp3")) {
            name = item.name.substring(0, item.name.length() - 4);
            extend = item.name.substring(item.name.length() - 4, item.name.length());
        } else if (getFileFormat(item.name).equals("3gpp")) {
            name = item.name.substring(0, item.name.length() - 5);
            extend = item.name.substring(item.name.length() - 5, item.name.length());
        } else {
            name = "";
            extend = "";
        }
        final String extend_final = extend;
        EditNameDialog editNameDialog = new EditNameDialog(activity, activity.getString(R.string.operation_rename),
                name, activity.getString(R.string.operation_rename_message), new EditNameDialog.EditNameListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm(String text) {
                // Empty text is ignored. Text that AudioFileManager rejects only shows a toast,
                // and nothing is renamed.
                if (!TextUtils.isEmpty(text)) {
                    if (AudioFileManager.hasInvalidCharacters(text)) {
                        Toast.makeText(context.getApplicationContext(), R.string.save_error, Toast.LENGTH_SHORT).show();
                    } else {
                        if (renameFile(activity, item, text + extend_final, resetTheme)) {
                            view.setSelectionMode(true);
                        }
                    }
                }
            }
        });
        editNameDialog.show();
    }


    /**
     * A missing activity, resolver or item shows the failure toast and copies nothing.
     */
    public void setAsRingtone(Activity activity, AudioFile item) {
        if (activity == null || activity.getContentResolver() == null || item == null) {
            Toast.makeText(activity, context.getString(R.string.ring_set_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        copyAsRingtone(activity, item, this.view);
    }


    /**
     * A single folder in the selection stops the whole share with a dialog. A null intent means no
     * file got a URI, and nothing starts.
     */
    public void shareFiles(Context activity, int resetTheme) {
        ArrayList<AudioFile> selectedFiles = getSelectedItems();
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
        if (intent != null) {
            try {
                this.view.startActivityForResult(intent, PermissionConstants.permissionRequestCode);
            } catch (ActivityNotFoundException e) {
                e.toString();
            }
        }
    }

    /**
     * Resets true entries for keys 0 to size-1; keys outside that range are left unchanged.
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



    /**
     * Copies the recording into the Music/sound_recorder3 folder, registers it in MediaStore as a
     * ringtone only, then makes it the default ringtone. Below Android Q the row is keyed by the
     * file's DATA path and FileManager copies the file. From Q on the row uses RELATIVE_PATH and
     * the bytes are streamed into the inserted URI.
     */
    public void copyAsRingtone(Activity activity, AudioFile item, RecordingListView view) {
        String file_folder = "/storage/emulated/0/Music/sound_recorder3";
        File ring_folder = new File(file_folder);
        if (!ring_folder.exists()) {
            ring_folder.mkdirs();
        }
        File ring_file = new File(file_folder + "/" + item.name);
        // An earlier copy with the same name is removed and the folder rescanned before the new
        // one is added.
        if (ring_file.exists()) {
            ring_file.delete();
            scanMediaFile(file_folder);
        }
        File soundFile = new File(item.path);
        String mime_type = getMimeType(item.name);
        ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
        } else {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/sound_recorder3/");
        }
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, item.name);
        values.put(MediaStore.MediaColumns.TITLE, item.name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime_type);
        // only set isRingtone = true
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);


        Uri main_uri = MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath());
        if (main_uri == null) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.ring_set_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        ContentResolver contentResolver = activity.getContentResolver();
        // Clears a matching MediaStore row before inserting. Any failure here aborts with the
        // failure toast.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                contentResolver.delete(main_uri, MediaStore.MediaColumns.DATA + "=?", new String[]{soundFile.getAbsolutePath()});
            } else {
                contentResolver.delete(main_uri, MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{file_folder + "/" + item.name});
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            Toast.makeText(activity.getApplicationContext(),
                    activity.getString(R.string.ring_set_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri = contentResolver.insert(main_uri, values);
        // When insert returns no row, the source file's URI is used as the ringtone instead.
        if (uri == null) {
            uri = Uri.fromFile(soundFile);
        }
        if (uri == null) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.ring_set_failed), Toast.LENGTH_SHORT).show();

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    OutputStream out = contentResolver.openOutputStream(uri);
                    if (out != null) {
                        FileInputStream in = new FileInputStream(soundFile);
                        // Copies in 1024-byte chunks until read returns -1. An IOException is only
                        // logged, and the ringtone is still set afterwards.
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        in.close();
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                fileManager.copyFile(item, file_folder);
            }
            scanMediaFile(file_folder);
            RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE,
                    uri);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.set_ringtone_successful), Toast.LENGTH_SHORT).show();
            if (view != null) {
                view.setSelectionMode(false);
            }
        }
    }

    public boolean isOperationRunning() {
        return fileManager.isDeleting() || fileManager.isRecovering();
    }

    /**
     * Unflags every selected item, skipping nulls, then empties the list.
     */
    public void clearSelectionFlags() {
        if (selectedItems.size() > 0) {
            for (AudioFile speedItem : selectedItems) {
                if (speedItem == null) {
                    continue;
                }
                speedItem.selected = false;
            }
            selectedItems.clear();
        }
    }

    /**
     * Enters recovery mode so the finish toast reports recovery. A copy of the selection is handed
     * over, so later selection changes do not affect it.
     */
    public void recoverSelected() {
        if (!inRecoveryMode) {
            inRecoveryMode = true;
        }
        ArrayList<AudioFile> tempList = new ArrayList<>(getSelectedItems());
        fileManager.recoverFiles(tempList);
    }

    /**
     * Rebuilds the selection from keys 0 to size-1 whose value is true, looking each item up by
     * position. Selection order follows position.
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
     * Plain-click path. Missing positions and folders are ignored. Pick mode returns the file;
     * otherwise the file is opened.
     */
    public void handleItemClick(AdapterView<?> adapterView, View view, int position,
                                long id) {
        AudioFile item = this.view.getItem(position);
        if (item == null) {
            String rLog = "file does not exist on position:" + position;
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
        view.openItem(item, position);
    }

    private void startSelection(AudioFile item, int position) {
        view.enterSelectionMode(true, position);
    }

    private static void onMediaScanned(String path, Uri uri) {
    }

    /**
     * Long click reuses the selection path and returns true to consume the event.
     */
    private boolean onItemLongClicked(@SuppressWarnings("rawtypes") AdapterView parent, View view, int position, long id) {
        onItemClicked(parent, view, position, id);
        return true;
    }


    /**
     * A null path is skipped. The scan completion callback does nothing.
     */
    private void scanMediaFile(String path) {
        if (path == null)
            return;

        MediaScannerConnection.scanFile(context, new String[]{path},
                null, (newPath, uri) -> onMediaScanned(newPath, uri));
    }


    public void reload(boolean sortResult) {
        // sortResult is passed through as loadFiles' autoLevel argument.
        this.view.loadFiles(this.folderPath, this.fileSorter, sortResult);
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
