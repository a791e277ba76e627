package recorder.list;

import android.content.Context;

import cn.fenvaro.soundrecorder.recordermanger.RecorderManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.AudioFileManager;

/**
 * Runs delete and recover off the UI thread and tells the listener when each is done. Rename runs
 * in place and leaves item.path unchanged, so callers can still match rows by the old path.
 */
public class FileManager {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private final Context context;
    private final FileOperationListener listener;
    private final Set<String> busyPaths = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean deleting;
    private volatile boolean recovering;

    public interface FileOperationListener {
        void onOperationFinished();

        void onScanRequested(String path);
    }

    public FileManager(Context context, FileOperationListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void deleteFiles(Context context, ArrayList<AudioFile> files, boolean moveToBin) {
        deleting = true;
        run(files, () -> {
            AudioFileManager.deleteRecordings(context, files, moveToBin);
            deleting = false;
        });
    }

    /**
     * Copies each file back into the recordings folder, under name_1, name_2, ... when the name is
     * taken there, and removes it from the bin once the copy succeeded.
     */
    public void recoverFiles(ArrayList<AudioFile> files) {
        recovering = true;
        run(files, () -> {
            for (AudioFile file : files) {
                File dest = new File(RecorderManager.soundRecorderDir, file.name);
                for (int i = 1; dest.exists(); i++) {
                    String extension = FileUtils.getExtension(file.name);
                    dest = new File(RecorderManager.soundRecorderDir, FileUtils.getBaseName(file.name) + "_" + i
                            + (extension.isEmpty() ? "" : "." + extension));
                }
                if (FileUtils.copyTo(new File(file.path), dest)) {
                    new File(file.path).delete();
                    listener.onScanRequested(dest.getPath());
                }
            }
            recovering = false;
        });
    }

    public boolean renameFile(AudioFile item, String newName) {
        AudioFile moved = new AudioFile();
        moved.path = item.path;
        return AudioFileManager.renameFile(context, moved, newName);
    }

    public boolean isDeleting() {
        return deleting;
    }

    public boolean isRecovering() {
        return recovering;
    }

    public boolean containsFile(String path) {
        return busyPaths.contains(path);
    }

    private void run(ArrayList<AudioFile> files, Runnable operation) {
        for (AudioFile file : files) {
            busyPaths.add(file.path);
        }
        worker.execute(() -> {
            operation.run();
            for (AudioFile file : files) {
                busyPaths.remove(file.path);
            }
            listener.onOperationFinished();
        });
    }
}
