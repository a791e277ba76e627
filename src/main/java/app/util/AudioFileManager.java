/*
 * Copies, deletes and renames recordings, and publishes them to the shared Music/sound_recorder3
 * folder through MediaStore. Copy and delete recurse into folders and only act on audio entries.
 * Rename and delete keep CategoryFileStore entries in step, matching on the AudioFile's path
 * before it changes. Export and ringtone follow one sequence: drop any old copy and its MediaStore
 * row, insert a new row, then stream the bytes into it on Android Q and later or copy the file
 * below Q, and finally trigger a media scan.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import cn.fenvaro.soundrecorder.recordermanger.RecorderManager;

import database.CategoryFileStore;

import entity.CategoryFileEntry;


import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import recorder.list.AudioFile;
import recorder.list.FileUtils;

import tools.audio.sound.voice.recorder.R;

public class AudioFileManager {

    /**
     * A folder is recreated under dirPath with a free name and filled with its visible audio
     * children, recursively. A plain file is passed to FileUtils.copyFile together with the target
     * folder. A null file or a null dirPath does nothing.
     */
    public static void copyRecording(AudioFile file, String dirPath) {
        if (file != null && dirPath != null) {
            File recordFile = new File(file.path);
            String destPath;
            if (recordFile.isDirectory()) {
                destPath = FileUtils.joinPath(dirPath, file.name);
                File destFile = new File(destPath);
                // If "Trip" and "Trip_1" both exist in dirPath, the loop tries Trip, then Trip_1,
                // and settles on Trip_2.
                int i = 1;
                // Append _1, _2, ... until the folder name is free
                while (destFile.exists()) {
                    destPath = FileUtils.joinPath(dirPath, file.name + "_" + i);
                    destFile = new File(destPath);
                    i++;
                }
                // Each child is wrapped as an AudioFile, so the recursion reuses the same
                // file-or-folder split.
                for (File child : recordFile.listFiles()) {
                    if (!child.isHidden() && FileUtils.isAudioFile(child.getAbsolutePath())) {
                        copyRecording(FileUtils.createAudioFile(child, null, true), destPath);
                    }
                }
            } else {
                FileUtils.copyFile(file.path, dirPath);
            }
        }
    }

    /**
     * Deletion is depth-first: audio children go before the folder, because File.delete removes a
     * directory only once it is empty. The result of each delete is not checked.
     */
    public static void deleteRecording(AudioFile file) {
        if (file == null) {
            return;
        }
        File recordFile = new File(file.path);
        if (recordFile.isDirectory()) {
            for (File child : recordFile.listFiles()) {
                if (FileUtils.isAudioFile(child.getAbsolutePath())) {
                    deleteRecording(FileUtils.createAudioFile(child, null, true));
                }
            }
        }
        recordFile.delete();
    }

    /**
     * Returns the export path only if a file exists there after the scan. It returns null when no
     * content URI fits the source path, when clearing the old row throws, or when the byte copy
     * fails.
     */
    public static String exportToMusicLibrary(Activity activity, AudioFile audioFile) {
        File dir = new File("/storage/emulated/0/Music/sound_recorder3");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String exportPath = "/storage/emulated/0/Music/sound_recorder3/" + audioFile.name;
        File exportFile = new File(exportPath);
        // An earlier export with the same name is removed and the folder rescanned before the new
        // row is inserted.
        if (exportFile.isFile() && exportFile.exists()) {
            exportFile.delete();
            scanMediaFile(activity, "/storage/emulated/0/Music/sound_recorder3");
        }
        File sourceFile = new File(audioFile.path);
        String mimeType = getMimeType(audioFile.name);
        ContentValues values = new ContentValues();
        // Below Q the row names an absolute path; from Q on, MediaStore places the item by its
        // relative path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.Audio.Media.DATA, sourceFile.getAbsolutePath());
        } else {
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/sound_recorder3/");
        }
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, audioFile.name);
        values.put(MediaStore.Audio.Media.TITLE, audioFile.name);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(sourceFile.getAbsolutePath());
        if (contentUri == null) {
            return null;
        }
        ContentResolver resolver = activity.getContentResolver();
        try {
            // Old rows are matched by path below Q, and by display name plus relative path from Q,
            // mirroring how each branch identifies the item.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String[] selectionArgs = {sourceFile.getAbsolutePath()};
                resolver.delete(contentUri, "_data=?", selectionArgs);
            } else {
                String[] selectionArgs = {audioFile.name, "Music/sound_recorder3/"};
                resolver.delete(contentUri, "_display_name=? AND relative_path=?", selectionArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // If the insert returns null, the code falls back to the source's file URI; with that
        // scheme the byte copy below is skipped.
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            uri = Uri.fromFile(sourceFile);
        }
        if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only a MediaStore row is written; the file URI fallback is the source itself. Both
            // streams are closed on every path, a failed read or write included.
            try (OutputStream outputStream = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ? resolver.openOutputStream(uri) : null) {
                // A non-content URI yields no stream, so nothing is copied.
                if (outputStream != null) {
                    try (FileInputStream fis = new FileInputStream(sourceFile)) {
                        byte[] buffer = new byte[1024];
                        // Copies in 1 KB chunks until read returns -1 at the end of the file.
                        while (true) {
                            int bytesRead = fis.read(buffer);
                            if (bytesRead == -1) {
                                break;
                            }
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        // Below Q the insert only recorded metadata, so the file itself is copied into the folder
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            copyRecording(audioFile, "/storage/emulated/0/Music/sound_recorder3");
        }
        scanMediaFile(activity, "/storage/emulated/0/Music/sound_recorder3");
        // Success is judged by the file on disk, not by the URI.
        if (new File(exportPath).exists()) {
            return exportPath;
        }
        return null;
    }

    /**
     * Only when the rename succeeds is the name updated and the first store entry with the old
     * path repointed at the new path. A failed rename shows a fail_to_rename dialog, styled light
     * when theme is 2 and night otherwise, and returns false. An empty or null name returns false
     * with no dialog.
     */
    public static boolean renameRecording(Context context, AudioFile file, String newName, int theme) {
        if (TextUtils.isEmpty(newName)) {
            return false;
        }
        // This is captured before renameFile, which overwrites file.path on success.
        String oldPath = file.path;
        if (renameFile(context, file, newName)) {
            file.name = newName;
            List<CategoryFileEntry> entries = CategoryFileStore.getInstance(context).getEntries();
            for (int i = 0; i < entries.size(); i++) {
                CategoryFileEntry entry = entries.get(i);
                if (entry.getPath().equals(oldPath)) {
                    entry.setPath(file.path);
                    int id = entry.getId();
                    CategoryFileStore.getInstance(context).update(id, entry);
                    break;
                }
            }
            return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme == 2 ? R.style.LightDialog : R.style.NightDialog);
        builder.setMessage(context.getString(R.string.fail_to_rename)).setPositiveButton(R.string.ok, null).create().show();
        return false;
    }

    /**
     * Each file is copied into the recycle bin folder first when requested, then deleted, then its
     * entry is dropped from both the fetched list and the store. Returns true whatever the file
     * operations did.
     */
    public static boolean deleteRecordings(Context context, ArrayList<AudioFile> audioFiles, boolean moveToRecycleBin) {
        CategoryFileStore store = CategoryFileStore.getInstance(context);
        // The list is fetched once and shrinks as matches are removed.
        List<CategoryFileEntry> entries = store.getEntries();
        for (AudioFile file : audioFiles) {
            if (moveToRecycleBin) {
                copyRecording(file, RecorderManager.recycleBinDir);
            }
            deleteRecording(file);
            for (int i = 0; i < entries.size(); i++) {
                CategoryFileEntry entry = entries.get(i);
                // Only the first entry with a matching path is removed for each file.
                if (entry.getPath().equals(file.path)) {
                    entries.remove(i);
                    store.remove(entry.getId());
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Single-file form of deleteRecordings, with the same recycle-bin copy, delete and store
     * cleanup; it always returns true.
     */
    public static boolean deleteRecordingEntry(Context context, AudioFile audioFile, boolean moveToRecycleBin) {
        CategoryFileStore store = CategoryFileStore.getInstance(context);
        List<CategoryFileEntry> entries = store.getEntries();
        if (moveToRecycleBin) {
            copyRecording(audioFile, RecorderManager.recycleBinDir);
        }
        deleteRecording(audioFile);
        for (int i = 0; i < entries.size(); i++) {
            CategoryFileEntry entry = entries.get(i);
            if (entry.getPath().equals(audioFile.path)) {
                entries.remove(i);
                store.remove(entry.getId());
                break;
            }
        }
        return true;
    }

    /**
     * Renames within the same parent folder. Returns false for null input, an existing target, a
     * failed rename or a SecurityException. After renaming a file the old path is scanned; after
     * renaming a folder the new path is scanned. On success audioFile.path takes the new path,
     * while audioFile.name is left for the caller to set.
     */
    public static boolean renameFile(Context context, AudioFile audioFile, String newName) {
        if (audioFile == null || newName == null) {
            return false;
        }
        File oldFile = new File(audioFile.path);
        String newPath = FileUtils.joinPath(FileUtils.getParentPath(audioFile.path), newName);
        if (new File(newPath).exists()) {
            return false;
        }
        boolean isFile = oldFile.isFile();
        try {
            boolean renamed = oldFile.renameTo(new File(newPath));
            if (renamed) {
                if (isFile) {
                    scanMediaFile(context, audioFile.path);
                } else {
                    scanMediaFile(context, newPath);
                }
                audioFile.path = newPath;
            }
            return renamed;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Chooses the type from the last three characters. "x.amr" gives audio/amr, "x.mp3" gives
     * audio/mp3, and anything else, such as "x.m4a", gives audio/3gpp. Null gives audio/amr.
     */
    public static String getMimeType(String fileName) {
        if (fileName == null) {
            return "audio/amr";
        }
        String ext = fileName.substring(fileName.length() - 3, fileName.length());
        switch (ext) {
            case "amr":
                return "audio/amr";
            case "mp3":
                return "audio/mp3";
            default:
                return "audio/3gpp";
        }
    }

    /**
     * Uses the same three-character test as getMimeType but returns a bare format name. Null gives
     * 3gpp here, not amr.
     */
    public static String getFormatName(String fileName) {
        if (fileName == null) {
            return "3gpp";
        }
        String ext = fileName.substring(fileName.length() - 3);
        switch (ext) {
            case "amr":
                return "amr";
            case "mp3":
                return "mp3";
            default:
                return "3gpp";
        }
    }

    /**
     * Returns true at the first character that is in the listed set. A dot is refused too, so a
     * typed name cannot carry its own extension.
     */
    public static boolean hasInvalidCharacters(String fileName) {
        int length = fileName.length();
        for (int i = 0; i < length; i++) {
            char c = fileName.charAt(i);
            if (c == '.' || c == ',' || c == '/' || c == '\\' || c == '@' || c == '#' || c == ':' || c == '*' || c == '&' || c == 12290) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same publish steps as exportToMusicLibrary, but the entry is flagged as a ringtone and not
     * music, then made the default ringtone. A failure before or during the write shows
     * ring_set_failed and returns.
     */
    public static void setAsRingtone(Activity activity, AudioFile audioFile) {
        File dir = new File("/storage/emulated/0/Music/sound_recorder3");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Unlike the export, any existing entry at the target is deleted, not only regular files.
        File exportFile = new File("/storage/emulated/0/Music/sound_recorder3/" + audioFile.name);
        if (exportFile.exists()) {
            exportFile.delete();
            scanMediaFile(activity, "/storage/emulated/0/Music/sound_recorder3");
        }
        File sourceFile = new File(audioFile.path);
        String mimeType = getMimeType(audioFile.name);
        ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.Audio.Media.DATA, sourceFile.getAbsolutePath());
        } else {
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/sound_recorder3/");
        }
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, audioFile.name);
        values.put(MediaStore.Audio.Media.TITLE, audioFile.name);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
        // These flags make the entry selectable as a ringtone and keep it out of music listings.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(sourceFile.getAbsolutePath());
        if (contentUri == null) {
            Toast.makeText(activity, activity.getString(R.string.ring_set_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String[] selectionArgs = {sourceFile.getAbsolutePath()};
                resolver.delete(contentUri, "_data=?", selectionArgs);
            } else {
                String[] selectionArgs = {audioFile.name, "Music/sound_recorder3/"};
                resolver.delete(contentUri, "_display_name=? AND relative_path=?", selectionArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, activity.getString(R.string.ring_set_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            uri = Uri.fromFile(sourceFile);
        }
        if (uri == null) {
            Toast.makeText(activity, activity.getString(R.string.ring_set_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        // A failed copy shows ring_set_failed, and the ringtone is left as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only a MediaStore row is written; the file URI fallback is the source itself. Both
            // streams are closed on every path, a failed read or write included.
            try (OutputStream outputStream = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ? resolver.openOutputStream(uri) : null) {
                if (outputStream != null) {
                    try (FileInputStream fis = new FileInputStream(sourceFile)) {
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int bytesRead = fis.read(buffer);
                            if (bytesRead == -1) {
                                break;
                            }
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(activity, activity.getString(R.string.ring_set_failed), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // Below Q the file itself is copied into the folder, as in exportToMusicLibrary.
            copyRecording(audioFile, "/storage/emulated/0/Music/sound_recorder3");
        }
        scanMediaFile(activity, "/storage/emulated/0/Music/sound_recorder3");
        // Writing the default ringtone needs the WRITE_SETTINGS permission.
        RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, uri);
        // Reached only when the default-ringtone call returns without throwing.
        Toast.makeText(activity, activity.getString(R.string.set_ringtone_successful), Toast.LENGTH_SHORT).show();
    }

    /**
     * Requests a scan of one path with no MIME hint and no callback, so the index can update after
     * this method returns. A null path is ignored.
     */
    public static void scanMediaFile(Context context, String path) {
        if (path == null) {
            return;
        }
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
