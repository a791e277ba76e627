/*
 * Shared setup for the file-list tests. It points external storage at the folders RecorderManager
 * fixed and empties them. It writes silent WAV and AMR-NB files of exact lengths, and it waits for
 * work running off the main thread. A file's length reads back through MediaFiles as the one asked
 * for when it is a multiple of 20 ms. waitUntil drains the main looper between checks, so results
 * posted back from background threads are delivered.
 */
package tools.audio.sound.voice.recorder.files;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import cn.fenvaro.soundrecorder.recordermanger.RecorderManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Tiny audio files written by the tests, and a wait for background list loads and file work. */
final class AudioFixtures {
    private AudioFixtures() {
    }

    /**
     * RecorderManager keeps the folders of the first test's app; later tests point external storage
     * back at them, so FileProvider and getExternalFilesDir agree. Both folders start empty.
     */
    static void emptyRecorderFolders() {
        // The mounted state is set first, so the app sees usable external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File recordings = new File(RecorderManager.soundRecorderDir);
        // The recordings folder lies four levels below the external files dir that the shadow
        // reports, so that dir is set to its fourth ancestor.
        ReflectionHelpers.setStaticField(ShadowEnvironment.class, "EXTERNAL_FILES_DIR",
                recordings.getParentFile().getParentFile().getParentFile().getParentFile().toPath());
        for (File dir : new File[]{recordings, new File(RecorderManager.recycleBinDir)}) {
            File[] files = dir.listFiles();
            // Only the files directly inside are deleted. listFiles gives null when the folder
            // does not exist yet, and mkdirs then creates it.
            if (files != null) for (File f : files) f.delete();
            dir.mkdirs();
        }
    }

    /** 8 kHz 16-bit mono PCM WAV of the given length. */
    static File wav(String dir, String name, int ms) throws IOException {
        // 8000 samples a second of 2 bytes each, so 3000 ms gives 48000 data bytes; the samples
        // stay zero, as allocate leaves them.
        int data = 8000 * ms / 1000 * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // Writes a 44-byte header: a RIFF size of 36 + data, then a 16-byte fmt chunk for mono
        // 16-bit 8000 Hz with byte rate 16000 and block align 2, then the data chunk size.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        return write(dir, name, b.array());
    }

    /** AMR-NB file of 12.2 kbit/s frames, 20 ms each. */
    static File amr(String dir, String name, int ms) throws IOException {
        byte[] header = "#!AMR\n".getBytes();
        // ms is rounded down to whole 20 ms frames of 32 bytes: 1010 ms gives 50 frames, read back
        // as 1000 ms.
        byte[] bytes = new byte[header.length + ms / 20 * 32];
        System.arraycopy(header, 0, bytes, 0, header.length);
        for (int i = header.length; i < bytes.length; i += 32) {
            // Only each frame's first byte is set; MediaFiles reads it as a 32-byte frame.
            bytes[i] = 0x3C;
        }
        return write(dir, name, bytes);
    }

    /**
     * Creates missing parent folders and overwrites any file of the same name.
     */
    static File write(String dir, String name, byte[] bytes) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 500 rounds of idling the main looper and then sleeping 10 ms, giving
        // background threads about 5 s of real time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle, so anything posted during the final sleep runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
