/*
 * Records microphone audio in segments, one MediaRecorder output file for each start or resume,
 * and on stop joins them into one file, stores a database row and publishes the file to the shared
 * media collection. startRecording creates a background HandlerThread and a TickHandler whose
 * self-repeating message drives updateProgress every 10 ms, turning elapsed time and amplitude
 * into progress callbacks and a text waveform. pauseRecording and stopRecording release the
 * recorder; stop then posts finishRecording onto that same handler thread, so saving, merging and
 * segment deletion run in order with the segment-list and output-path updates that startRecording
 * and setOutputPath also post there. Session timing, the waveform builder and the segment list are
 * instance state shared between the caller's thread and the handler thread, and stopRecording
 * resets the timing so the next start begins a new session.
 */
package cn.fenvaro.soundrecorder.recordermanger;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import cn.fenvaro.soundrecorder.app.MyApplication;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import database.RecordStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import entity.RecordEntity;

import recorder.list.AudioFile;
import recorder.list.FileUtils;

import app.util.AudioDurationReader;
import app.util.AudioFileManager;
import app.util.DensityUtils;

import tools.audio.sound.voice.recorder.R;

/**
 * Receives MediaRecorder errors through onError, which startRecording registers on each new
 * recorder.
 */
public class RecorderManager implements MediaRecorder.OnErrorListener {

    /**
     * Both directory strings are resolved once, when the class is first loaded, from the
     * application context, so that context must exist before first use.
     */
    public static final String recycleBinDir = MyApplication.getAppContext().getExternalFilesDir("recycle_bin") + "";
    public static final String soundRecorderDir = MyApplication.getAppContext().getExternalFilesDir("sound_recorder") + "";

    /**
     * True until the first segment of a session starts; startRecording uses it to stamp the
     * session start, and stopRecording sets it back.
     */
    public boolean firstSegment = true;
    /**
     * Holds the total time spent paused in this session, because each resume adds the gap since
     * segmentStartTime. Example: start at 0 ms, pause at 10000, resume at 15000 gives 5000, so at
     * 20000 updateProgress reports 20000 - 0 - 5000 = 15000 ms recorded.
     */
    public long recordedTime = 0;
    public long sessionStartTime = 0;
    /**
     * Set to the start time on the first segment and to the pause moment in pauseRecording, so the
     * next start can add the paused gap to recordedTime.
     */
    private long segmentStartTime = 0;



    /**
     * Static, so every instance shares it; updateProgress writes the latest recorded duration here
     * on each tick and stopRecording sets it back to 0.
     */
    public static long elapsedTime = 0;


    /**
     * The path of the output file
     */
    private String outputPath;

    /**
     * Decides which sampling path updateProgress takes; when null, levels go to amplitudeMap
     * instead of callbacks.
     */
    private RecordingCallback recordingCallback;
    /**
     * Must be set before recording starts, since updateProgress, pauseRecording and stopRecording
     * call it without a null check.
     */
    private ProgressListener progressListener;


    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }


    private MediaRecorder mediaRecorder;

    private SharedPreferences sp;

    private final Context context;
    private HandlerThread handlerThread;
    private TickHandler handler;
    /**
     * Static and shared; updateProgress writes to it only when no RecordingCallback is set and the
     * map is non-null, keyed by sample time in ms.
     */
    private static ConcurrentHashMap<Long, Integer> amplitudeMap;

    /**
     * Pixel sizes from the dp_2 and dp_60 dimension resources; minLevel is the floor for a bar and
     * also the silent level that is never written to the waveform.
     */
    private final int minLevel, maxLevel;

    /**
     * Segment files of the current session in recording order; entries are added and consumed on
     * the handler thread.
     */
    private final List<String> segmentPaths = new ArrayList<>();
    /**
     * The MediaRecorder output format the segments were recorded in: 1 is THREE_GPP (AAC), 3 is
     * AMR_NB.
     */
    private int recordFormat;

    /**
     * Filled by applyQualitySettings only once per session, guarded by configured.
     */
    private int sampleRate;
    private int bitRate;
    private int channelCount;
    /**
     * Cleared by stopRecording, so quality preferences changed mid-session take effect only in the
     * next session.
     */
    private boolean configured = false;

    /**
     * sampleClock is the recorded time of the last amplitude sample and moves in fixed 100 ms
     * steps; lastSampleTime is the last emitted point, real or zero filler, and moves in 20 ms
     * steps.
     */
    private long sampleClock = 0;
    private long lastSampleTime = 0;
    /**
     * Waveform text made of "index,level;" pairs where index is sampleClock / 100, e.g.
     * sampleClock 1200 with level 34 appends "12,34;". Saved with the record and reset after each
     * finish.
     */
    private StringBuilder waveBuilder = new StringBuilder();

    /**
     * Runs updateProgress for message 1 while not stopped; the loop continues only because
     * updateProgress posts the next message, so a stopped tick ends it until startRecording clears
     * the flag and sends a new one.
     */
    private static class TickHandler extends Handler {
        private final RecorderManager owner;
        private boolean stopped;

        TickHandler(Looper looper, RecorderManager manager) {
            super(looper);
            this.owner = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1 && !stopped) {
                owner.updateProgress();
            }
        }
    }

    /**
     * Runs on the handler thread about every 10 ms while recording. It computes recorded time as
     * wall time since the session start minus paused time, reports it, samples amplitude once per
     * 100 ms of recorded time, emits zero points every 20 ms in between, then schedules itself
     * again.
     */
    private void updateProgress() {
        long nowMs = System.currentTimeMillis();
        long currentTime = (nowMs - sessionStartTime) - recordedTime;
        // 更新时间
        progressListener.onProgress(1, currentTime);
        if (recordingCallback != null) {
            if (mediaRecorder != null) {
                // sampleClock advances by exactly 100 rather than jumping to currentTime, so after
                // a delay several consecutive ticks each take one sample until it catches up.
                if (currentTime - sampleClock > 100) {
                    int amp = 0;
                    try {
                        // getMaxAmplitude can throw when the recorder is in the wrong state; amp
                        // then stays 0.
                        amp = mediaRecorder.getMaxAmplitude();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    sampleClock += 100;
                    lastSampleTime = sampleClock;
                    // Amplitude to decibels: an amplitude of 1000 gives 20 * 3 = 60 dB, above the
                    // 52 threshold, so the bar is dip2px of 10. An amplitude of 0 gives negative
                    // infinity, which falls to minLevel.
                    float db = (float) Math.log10(amp) * 20.0F;
                    int currentLevel;
                    if (db > 52.0F) {
                        currentLevel = DensityUtils.dip2px(context, db - 50.0F);
                    } else {
                        currentLevel = minLevel;
                    }

                    // Only samples above the silent level go into the waveform text, so gaps
                    // between indexes mean silence.
                    if (currentLevel > minLevel) {
                        try {
                            // 做标记
                            long idx = sampleClock / 100L;
                            waveBuilder.append(idx).append(",").append(currentLevel).append(";");
                        } catch (Exception | OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    }
                    recordingCallback.onSample(sampleClock, currentLevel);
                } else if (currentTime - lastSampleTime > 20) {
                    lastSampleTime += 20;
                    recordingCallback.onSample(lastSampleTime, 0);
                }

                recordingCallback.onElapsed(currentTime);
            }
        } else {
            if (mediaRecorder != null) {
                if (currentTime - sampleClock > 100) {
                    int amp = 0;
                    try {
                        amp = mediaRecorder.getMaxAmplitude();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    sampleClock += 100;
                    lastSampleTime = sampleClock;
                    // Linear scale in this path: an amplitude of 3000 gives level 10 before
                    // dip2px, and the result is then kept between minLevel and maxLevel.
                    int level = amp / 300;
                    int currentLevel = DensityUtils.dip2px(context, level);
                    if (currentLevel <= minLevel) {
                        currentLevel = minLevel;
                    }
                    if (currentLevel >= maxLevel) {
                        currentLevel = maxLevel;
                    }
                    if (currentLevel > minLevel) {
                        try {
                            long idx = sampleClock / 100L;
                            waveBuilder.append(idx).append(",").append(currentLevel).append(";");
                        } catch (Exception | OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    }
                    if (amplitudeMap != null) {
                        amplitudeMap.put(sampleClock, currentLevel);
                    }
                } else if (currentTime - lastSampleTime > 20) {
                    lastSampleTime += 20;
                    if (amplitudeMap != null) {
                        amplitudeMap.put(lastSampleTime, 0);
                    }
                }
            }
        }

        // Written on the handler thread and read through the static field from other code.
        elapsedTime = currentTime;


        // Null once releaseResources has run, which ends the loop.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(1, 10);
        }
    }


    /**
     * Called on the handler thread from updateProgress and on the caller's thread from
     * pauseRecording and stopRecording.
     */
    public interface ProgressListener {
        /**
         * @param state       0 停止 1 开始 2暂停
         * @param currentTime 当前的时间
         */
        void onProgress(int state, long currentTime);
    }

    /**
     * onSample carries a time in ms and a bar width in pixels; onRecordError receives 2 for
     * recorder failures and 3 when start fails during a call.
     */
    public interface RecordingCallback {

        void onSample(long time, int width);

        void onSaveError();

        void onElapsed(long currentTime);

        void onRecordError(int what);
    }

    /**
     * Bar limits are read once from resources; preferences supply quality and mark data later.
     */
    public RecorderManager(Context context) {
        this.context = context;
        this.minLevel = (int) context.getResources().getDimension(R.dimen.dp_2);
        this.maxLevel = (int) context.getResources().getDimension(R.dimen.dp_60);
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Only tracks whose handler is "soun" are kept, and they are appended in list order into a
     * single track. Any failure is printed, the output file is left as it was and false is
     * returned.
     */
    private static boolean mergeSegments(File outputFile, List<String> segmentPaths) {
        try {
            List<Movie> movieList = new ArrayList<>();
            for (String file : segmentPaths) {
                movieList.add(MovieCreator.build(file));
            }
            List<Track> audioTrackList = new LinkedList<>();
            for (Movie movie : movieList) {
                for (Track track : movie.getTracks()) {
                    if (track.getHandler().equals("soun")) {
                        audioTrackList.add(track);
                    }
                }
            }
            // With no sound tracks the empty Movie is still built and written, and true is
            // returned.
            Movie movie = new Movie();
            if (audioTrackList.size() > 0) {
                movie.addTrack(new AppendTrack(audioTrackList.toArray(new Track[audioTrackList.size()])));
            }
            Container out = new DefaultMp4Builder().build(movie);
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                out.writeContainer(fos.getChannel());
            }
            movieList.clear();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies a saved recording into a public music folder and registers it with MediaStore. Before
     * Android Q the row points at the app's own file by path and the file is then copied into the
     * folder; from Q the row is created under a relative path and the bytes are streamed into it.
     * Every failure prints and returns without signalling, so saveRecording still reports success.
     */
    private void publishToMediaStore(File recordedFile) {
        AudioFile audioFile = FileUtils.createAudioFile(recordedFile, null, false);
        // Nothing is published when FileUtils returns no AudioFile for the recording.
        if (audioFile == null) {
            return;
        }

        File externalMusicDir = new File("/storage/emulated/0/Music/sound_recorder3");
        if (!externalMusicDir.exists()) {
            externalMusicDir.mkdirs();
        }

        File externalOutputFile = new File("/storage/emulated/0/Music/sound_recorder3/" + audioFile.name);
        // An older file with the same name is removed first, and the folder rescanned, so the copy
        // below does not meet it.
        boolean fileExists = externalOutputFile.isFile() && externalOutputFile.exists();
        if (fileExists) {
            externalOutputFile.delete();
            scanMediaFile("/storage/emulated/0/Music/sound_recorder3");
        }

        File source = new File(audioFile.path);

        String mimeType = AudioFileManager.getMimeType(audioFile.name);

        ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DATA, source.getAbsolutePath());
        } else {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/sound_recorder3/");
        }
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, audioFile.name);
        values.put(MediaStore.MediaColumns.TITLE, audioFile.name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);

        // The content URI is chosen from the source path; without one nothing is deleted or
        // inserted.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(source.getAbsolutePath());
        if (uri == null) {
            return;
        }

        ContentResolver resolver = MyApplication.getAppContext().getContentResolver();

        // Any existing row for the same path, or the same folder and name, is deleted before
        // insert, so republishing a name leaves one entry. A failed delete stops publishing.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                resolver.delete(uri, "_data=?", new String[]{source.getAbsolutePath()});
            } else {
                resolver.delete(uri, "relative_path=? AND _display_name=?", new String[]{"Music/sound_recorder3/", audioFile.name});
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Uri result;

        try {
            result = resolver.insert(uri, values);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // From Q the inserted entry is empty until the source bytes are written through the
        // resolver in 1 KB chunks.
        if (result != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try (OutputStream out = resolver.openOutputStream(result)) {
                if (out != null) {
                    try (FileInputStream in = new FileInputStream(source)) {
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            copyRecording(audioFile, "/storage/emulated/0/Music/sound_recorder3");
        }

        // Rescans the folder so other apps see the new file.
        scanMediaFile("/storage/emulated/0/Music/sound_recorder3");
    }


    /**
     * Returns an empty file at outputPath, replacing any old one; a failed create is only printed
     * and the File is returned anyway.
     */
    private File recreateFile(String outputPath) {
        File outputFile = new File(outputPath);
        if (outputFile.exists()) {
            outputFile.delete();
        }
        try {
            outputFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputFile;
    }

    // 删除指定的文件
    private void deleteFiles(List<String> files) {
        // 删除文件
        for (String path : files) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
        // 清空
        files.clear();
    }

    /**
     * Maps the quality preference to sampling and bit rates: 0 gives 22050/48000, 1 gives
     * 32000/48000, 3 gives 48000/96000, 4 gives 64000/96000, 5 gives 96000/96000, and 2, the
     * default, or any other value gives 44100/96000. The channel count comes straight from the
     * audio_track preference, default 1.
     */
    private void applyQualitySettings() {
        int sampleQuality = sp.getInt("pref_key_sample_rate_quality", 2);
        channelCount = sp.getInt("audio_track", 1);
        switch (sampleQuality) {
            case 1:
                sampleRate = 32000;
                bitRate = 48000;
                break;

            case 3:
                sampleRate = 48000;
                bitRate = 96000;
                break;

            case 4:
                sampleRate = 64000;
                bitRate = 96000;
                break;

            case 5:
                sampleRate = 96000;
                bitRate = 96000;
                break;

            case 0:
                sampleRate = 22050;
                bitRate = 48000;
                break;

            default:
                sampleRate = 44100;
                bitRate = 96000;
                break;
        }
    }

    /**
     * Uses the last three characters of outputPath: "rec.amr" yields "amr" and "rec.mp3" yields
     * "mp3"; any other ending, or no path, yields "3gpp". A path shorter than three characters
     * throws.
     */
    private String getFileExtension() {
        if (outputPath == null) {
            return "3gpp";
        }
        String ext = outputPath.substring(outputPath.length() - 3, outputPath.length());
        switch (ext) {
            case "amr":
            case "mp3":
                return ext;
        }
        return "3gpp";
    }

    /**
     * Runs on the handler thread, posted by stopRecording. When keeping, a path already set
     * through setOutputPath wins over the argument. notifyRecordingSaved must run before
     * outputPath is cleared and the waveform and marks are reset, since it reads all three.
     * Segment files are deleted whether or not the save succeeded.
     */
    private void finishRecording(boolean keepRecording, String outputPath) {
        if (keepRecording) {
            if (this.outputPath == null) {
                this.outputPath = outputPath;
            }
            // 合并. A failed save stores no row for the file.
            if (saveRecording()) {
                notifyRecordingSaved();
            }


        }
        // 存储路径置空
        this.outputPath = null;

        if (segmentPaths != null && segmentPaths.size() > 0) {
            // 删除本次录音对应的所有片段
            try {
                deleteFiles(segmentPaths);
            } catch (Exception e) {
                e.printStackTrace();
            }
            segmentPaths.clear();
        }
        // 重置
        waveBuilder.setLength(0);
        // The mark preference is emptied so the next session starts without marks.
        sp.edit().putString("mark_information", "").apply();

    }

    /**
     * Stores one RecordEntity for the saved file, holding the waveform text, the output path and
     * the mark string kept in preferences.
     */
    private void notifyRecordingSaved() {
        String markStr = sp.getString("mark_information", "");

        RecordEntity recordEntity = new RecordEntity();
        recordEntity.setWaveData(waveBuilder.toString());
        recordEntity.setFilePath(outputPath);
        recordEntity.setMarkInfo(markStr);
        RecordStore.getInstance(context).save(recordEntity);



    }

    /**
     * A single segment is copied byte for byte. Several segments are merged according to the
     * format they were recorded in: mp4parser for the AAC container (THREE_GPP, the "mp3" type),
     * raw concatenation for AMR_NB ("amr" and "3gpp"). The toast and broadcast follow, and true is
     * returned, only when no error path returned early.
     */
    private boolean saveRecording() {
        try {
            if (segmentPaths == null) {
                return false;
            }
            if (segmentPaths.isEmpty()) {
                return false;
            }
            // 创建存放合并后音频的文件
            File resultFile = recreateFile(outputPath);
            if (segmentPaths.size() == 1) {   //判断文件个数，如果是只有一个文件，直接返回该录音话法的文件。如果是多个文件，则需要将多个文件合并
                File inputFile = new File(segmentPaths.get(0));
                FileOutputStream fos = null;
                // A missing single segment is reported as a save error and nothing is written to
                // the result file.
                if (!inputFile.exists()) {
                    if (recordingCallback != null) {
                        recordingCallback.onSaveError();
                    }
                    return false;
                }
                if (resultFile != null) {
                    try {
                        fos = new FileOutputStream(resultFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (fos != null) {
                        //把该文件读成字节流，方便进行拼接操作
                        try (FileInputStream fis = new FileInputStream(inputFile)) {
                            copyStream(fis, fos);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // Each error path closes the output stream itself, since fos is not
                            // managed by a try-with-resources block.
                            closeQuietly(fos);
                            if (recordingCallback != null) {
                                recordingCallback.onSaveError();

                            }
                            return false;

                        } catch (IOException e) {
                            e.printStackTrace();
                            closeQuietly(fos);
                            if (recordingCallback != null) {
                                recordingCallback.onSaveError();
                            }
                            return false;
                        }
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException e) {
                            if (recordingCallback != null) {
                                recordingCallback.onSaveError();
                            }
                            return false;
                        }
                    }
                }
            } else if (segmentPaths.size() > 1) {
                // recordFormat holds the format of the last started segment, and every segment of
                // the session is merged as that format.
                if (recordFormat == MediaRecorder.OutputFormat.THREE_GPP) {
                    if (!mergeSegments(resultFile, segmentPaths)) {
                        if (recordingCallback != null) {
                            recordingCallback.onSaveError();
                        }
                        return false;
                    }
                } else if (recordFormat == MediaRecorder.OutputFormat.AMR_NB) {
                    // 合并音频数据
                    FileOutputStream fos = null;
                    if (resultFile != null) {
                        try {
                            fos = new FileOutputStream(resultFile);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (fos != null) {
                            //把每一个片段文件读成字节流，方便进行拼接操作
                            try {
                                // Example: three AMR segments of 1000, 8 and 500 bytes write all
                                // of the first, skip the second entirely because it is 9 bytes or
                                // less, and write the third without its first 6 bytes.
                                for (int j = 0; j < segmentPaths.size(); j++) {
                                    File inputFile = new File(segmentPaths.get(j));
                                    try (FileInputStream fis = new FileInputStream(inputFile)) {
                                        if (j == 0) { // only write the header for first
                                            copyStream(fis, fos);
                                        } else if (inputFile.length() > 9) {    // ignore header for other pieces
                                            fis.skip(6);
                                            copyStream(fis, fos);
                                        }
                                    }
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                closeQuietly(fos);
                                if (recordingCallback != null) {
                                    recordingCallback.onSaveError();
                                }
                                return false;
                            } catch (IOException e) {
                                e.printStackTrace();
                                closeQuietly(fos);
                                if (recordingCallback != null) {
                                    recordingCallback.onSaveError();
                                }
                                return false;
                            }
                            try {
                                fos.flush();
                                fos.close();
                            } catch (IOException e) {
                                if (recordingCallback != null) {
                                    recordingCallback.onSaveError();
                                }
                                return false;
                            }
                        }
                    }
                }
            }

            // Runs even when the merge path wrote nothing, for example when the format matches none
            // of the branches above.
            publishToMediaStore(resultFile);
        } catch (OutOfMemoryError oe) {
            oe.printStackTrace();
            if (recordingCallback != null) {
                recordingCallback.onSaveError();
            }
            return false;
        }

        Toast.makeText(MyApplication.getAppContext().getApplicationContext(), MyApplication.getAppContext().getString(R.string.save_success), Toast.LENGTH_SHORT).show();
        // 保存成功，发送广播
        sendSavedBroadcast();
        return true;
    }

    /**
     * Errors while closing are printed, not rethrown.
     */
    private static void closeQuietly(OutputStream out) {
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies from the input's current position to its end in 8 KB reads, so an earlier skip is
     * honoured; neither stream is closed here.
     */
    private static void copyStream(FileInputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private void sendSavedBroadcast() {
        try {
            // is_change_ui 4 tells listeners a save finished. startRecording sends 100 through
            // sendUiBroadcast when its notifyUi flag is set.
            Intent intent = new Intent("com.android.soundrecorder.broadcast_three");
            intent.putExtra("is_change_ui", 4);
            MyApplication.getAppContext().sendBroadcast(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same broadcast action as sendSavedBroadcast, with a state chosen by the caller.
     */
    private void sendUiBroadcast(int state) {
        try {
            Intent intent = new Intent("com.android.soundrecorder.broadcast_three");
            intent.putExtra("is_change_ui", state);
            MyApplication.getAppContext().sendBroadcast(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }


    /**
     * Tells RecorderService a segment started by sending action_type 200; notifyServicePause sends
     * 201, notifyServiceStop 202 and notifyServiceResume 203 the same way.
     */
    private void notifyServiceStart(Context mContext) {
        final Intent intent = new Intent(mContext, RecorderService.class);
        intent.putExtra("action_type", 200);
        mContext.startService(intent);
    }


    // 停止录音
    public void stopRecording(boolean saveFile, String outputPath) {
        // The recorder is stopped and released on the caller's thread before the save is posted,
        // so the last segment file is finished before finishRecording reads it. stop() can throw
        // when nothing was captured yet; the recorder is released anyway.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (handler != null) {
            // Ends the tick loop; finishRecording is queued on the same thread, after work posted
            // earlier such as adding a segment path.
            handler.stopped = true;
        }
        if (handler != null) {
            // Without a handler, because recording never started or releaseResources ran, no save
            // and no segment cleanup happen.
            handler.post(() -> finishRecording(saveFile, outputPath));
        }
        if (!saveFile) {
            Toast.makeText(MyApplication.getAppContext().getApplicationContext(), MyApplication.getAppContext().getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
        }
        // Timing state is reset here on the caller's thread while the save may still be running on
        // the handler thread; the save path does not read these fields.
        firstSegment = true;
        elapsedTime = 0;
        configured = false;
        recordedTime = 0;

        lastSampleTime = 0;
        sampleClock = 0;

        notifyServiceStop(MyApplication.getAppContext());

        // State 0 with time 0 tells the listener recording has stopped.
        progressListener.onProgress(0, 0);

    }

    public void notifyServiceStop(Context mContext) {
        final Intent intent = new Intent(mContext, RecorderService.class);
        intent.putExtra("action_type", 202);
        mContext.startService(intent);
    }


    /**
     * Copies a file into rootDirPath, or a directory recursively: the directory gets a free name
     * by appending _1, _2 and so on, e.g. "clips" becomes "clips_1" when "clips" exists, and only
     * visible audio files inside are copied.
     */
    public void copyRecording(AudioFile audioFile, String rootDirPath) {
        if (audioFile != null && rootDirPath != null) {
            File source = new File(audioFile.path);
            if (source.isDirectory()) {
                String target = FileUtils.joinPath(rootDirPath, audioFile.name);
                File targetFile = new File(target);
                int copy = 1;
                while (targetFile.exists()) {
                    target = FileUtils.joinPath(rootDirPath, audioFile.name + "_" + copy);
                    targetFile = new File(target);
                    ++copy;
                }
                for (File child : source.listFiles()) {
                    // Only copy audio files
                    if (!child.isHidden() && FileUtils.isAudioFile(child.getAbsolutePath())) {
                        AudioFile childAudioFile = FileUtils.createAudioFile(child, null, false);
                        copyRecording(childAudioFile, target);
                    }
                }
            } else {
                FileUtils.copyFile(audioFile.path, rootDirPath);
            }
        }
    }

    public void notifyServiceResume(Context mContext) {
        final Intent intent = new Intent(mContext, RecorderService.class);
        intent.putExtra("action_type", 203);
        mContext.startService(intent);
    }

    /**
     * Ends the handler thread and drops queued ticks and posted work, including a pending save. A
     * later startRecording creates a fresh thread and handler.
     */
    public void releaseResources() {
        try {
            if (handlerThread != null && handlerThread.getLooper() != null) {
                handlerThread.getLooper().quit();
                handlerThread = null;
            }
            if (handler != null) {
                handler.stopped = true;
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Every recorder error is reported as code 2; what and extra are not passed on.
     */
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        if (recordingCallback != null) {
            recordingCallback.onRecordError(2);
        }
    }

    //暂停录音
    public void pauseRecording(boolean isRelease) {
        // Acts only while a recorder exists, so a second pause does nothing.
        if (mediaRecorder != null) {
            // handler is non-null whenever mediaRecorder is, because startRecording creates the
            // handler first.
            handler.stopped = true;
            try {
                // The pause moment becomes segmentStartTime so the next startRecording can add the
                // paused gap to recordedTime.
                segmentStartTime = System.currentTimeMillis();

                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mediaRecorder.release();
            mediaRecorder = null;
            if (isRelease) {
                notifyServicePause(MyApplication.getAppContext());
            }
            // State 2 means paused; the current segment file stays in segmentPaths for the final
            // merge.
            progressListener.onProgress(2, 0);
        }
    }

    public void notifyServicePause(Context mContext) {
        final Intent intent = new Intent(mContext, RecorderService.class);
        intent.putExtra("action_type", 201);
        mContext.startService(intent);
    }

    /**
     * Starts a new segment, so resuming after a pause is another call here with a fresh file.
     * outputFormat selects AAC for THREE_GPP and AMR_NB for any other value, extension names the
     * segment file, and notifyUi sends UI state 100. Each failure releases the recorder, reports
     * error 2, or 3 when start fails during a call, if a callback is set, and returns before any
     * timing state changes.
     */
    public void startRecording(int outputFormat, String extension, boolean notifyUi) {


        // The thread and handler are created lazily and reused across segments and sessions until
        // releaseResources.
        if (handlerThread == null) {

            handlerThread = new HandlerThread("AudioRecord-Thread");

            handlerThread.start();

        }


        if (handler == null) {

            handler = new TickHandler(handlerThread.getLooper(), this);
        }

        // 生成本次录音片段的路径
        String path = AudioDurationReader.createSegmentPath(extension);
        // 记录片段记录. Added on the handler thread, so a save that a stop has just posted there
        // neither merges nor deletes this new segment.
        handler.post(() -> {
            segmentPaths.add(path);
            recordFormat = outputFormat;
        });
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
        }
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        } catch (Exception e) {
            e.printStackTrace();
            if (recordingCallback != null) {
                recordingCallback.onRecordError(2);
            }
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            return;
        }
        // 读取配置
        if (!configured) {
            configured = true;
            // Quality preferences are read only for the first segment, so all segments of a
            // session use the same rates and channels.
            applyQualitySettings();
        }
        if (outputFormat == MediaRecorder.OutputFormat.THREE_GPP) {
            try {
                mediaRecorder.setOutputFormat(outputFormat);
                mediaRecorder.setAudioSamplingRate(sampleRate);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioEncodingBitRate(bitRate);
                mediaRecorder.setAudioChannels(channelCount);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // A rejected configuration resets the quality preference to 2, so the next
                // session, after stopRecording clears configured, uses 44100 Hz and 96000 bps.
                sp.edit().putInt("pref_key_sample_rate_quality", 2).apply();
                if (recordingCallback != null) {
                    recordingCallback.onRecordError(2);
                }
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
                return;
            }
        } else {
            try {
                mediaRecorder.setOutputFormat(outputFormat);
                mediaRecorder.setAudioSamplingRate(sampleRate);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mediaRecorder.setAudioEncodingBitRate(bitRate);
                mediaRecorder.setAudioChannels(channelCount);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                sp.edit().putInt("pref_key_sample_rate_quality", 2).apply();
                if (recordingCallback != null) {
                    recordingCallback.onRecordError(2);
                }
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
                return;
            }
        }
        // 本次录音的片段的保存
        mediaRecorder.setOutputFile(path);
        mediaRecorder.setOnErrorListener(this);

        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            if (recordingCallback != null) {
                recordingCallback.onRecordError(2);
            }
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            return;
        }
        try {
            mediaRecorder.start();
        } catch (RuntimeException e) {
            AudioManager audioManager = (AudioManager) MyApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            // A start failure while the phone is in a call is reported as 3 instead of 2.
            boolean isInCall = (audioManager.getMode() == AudioManager.MODE_IN_CALL);
            if (recordingCallback != null) {
                if (isInCall) {
                    recordingCallback.onRecordError(3);
                } else {
                    recordingCallback.onRecordError(2);
                }
            }
            if (mediaRecorder != null) {
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException runtimeException) {
                    runtimeException.printStackTrace();
                }
                mediaRecorder.release();
                mediaRecorder = null;
            }
            return;
        }
        // 得到当前到时间
        long nowMs = System.currentTimeMillis();
        if (firstSegment) {// 如果是第一个片段，那么起始时间就是当前时间
            // 标记本次录音的开始时间
            sessionStartTime = nowMs;
            segmentStartTime = nowMs;
            recordedTime = 0;
            firstSegment = false;
        }
        // On the first segment this adds 0, since segmentStartTime was just set to now; on later
        // segments it adds the paused gap.
        recordedTime = recordedTime + (nowMs - segmentStartTime);


        // The service is told on every successful segment start, including resumes.
        notifyServiceStart(MyApplication.getAppContext());

        if (notifyUi) {
            sendUiBroadcast(100);
        }

        // 定时更新录音的状态
        handler.stopped = false;
        handler.sendEmptyMessage(1);
    }

    private static void logScanResult(String path, Uri uri) {
        new StringBuilder().append("Finished scanning ").append(path);
    }

    /**
     * Asks MediaScannerConnection to scan one path; null is ignored, and completion runs
     * logScanResult.
     */
    private void scanMediaFile(String path) {
        if (path == null) {
            return;
        }
        MediaScannerConnection.scanFile(MyApplication.getAppContext(), new String[]{path}, null, (final String path1, final Uri uri) ->
                logScanResult(path1, uri));
    }

    public void setOutputPath(String path) {
        // Set on the handler thread once there is one, after any save still running there, which
        // reads and clears this field.
        if (handler != null) {
            handler.post(() -> outputPath = path);
        } else {
            outputPath = path;
        }
    }

    /**
     * A null callback switches updateProgress to the path that fills amplitudeMap.
     */
    public void setRecordingCallback(RecordingCallback callback) {
        this.recordingCallback = callback;
    }



}
