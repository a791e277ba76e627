package app.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;

import cn.fenvaro.soundrecorder.app.MyApplication;
import cn.fenvaro.soundrecorder.recordermanger.RecorderManager;

import java.io.File;
import java.io.IOException;

/**
 * Paths and extensions of recordings: the recordings folder, final file names, the temporary
 * segment files a recording is made of, and a file's duration.
 */
public class AudioDurationReader {

    /** Maps pref_key_record_type to the file extension: ".amr", ".3gpp" or ".mp3". */
    public static String getSuffixName(Context context) {
        String type = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_record_type", "audio/amr");
        switch (type) {
            case "audio/3gpp":
                return ".3gpp";
            case "audio/mp3":
                return ".mp3";
            default:
                return ".amr";
        }
    }

    public static void prepareRecordFile(String ext) {
        createDirectory(RecorderManager.soundRecorderDir);
    }

    public static String getRecordDirectory(Context context) {
        return RecorderManager.soundRecorderDir;
    }

    public static void createDirectory(String dir) {
        new File(dir).mkdirs();
    }

    public static String buildFilePath(String name, String ext, boolean temp) {
        return RecorderManager.soundRecorderDir + "/" + name + ext;
    }

    public static boolean fileExists(String name, String ext) {
        return new File(buildFilePath(name, ext, false)).exists();
    }

    /** A new, unique segment file outside the recordings folder, so the list never shows it. */
    public static String createSegmentPath(String ext) {
        File dir = new File(MyApplication.getAppContext().getCacheDir(), "segments");
        dir.mkdirs();
        try {
            return File.createTempFile("segment_", ext, dir).getPath();
        } catch (IOException e) {
            return new File(dir, "segment_" + System.nanoTime() + ext).getPath();
        }
    }

    /** Duration in ms; throws when the file cannot be read. */
    public static long readDuration(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            retriever.release();
        }
    }
}
