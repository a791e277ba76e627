/*
 * Makes Robolectric's MediaRecorder produce real AMR-NB files whose length follows the looper
 * clock. start stamps the uptime. stop turns the elapsed time into whole 20 ms frames and writes
 * them after the header, and getMaxAmplitude derives a level from the same stamp. startedAt is the
 * shared state: it is -1 outside a recording, so stop writes nothing and getMaxAmplitude gives 0
 * before start or after stop. MediaFiles reads these files back, so the recorded length and the
 * reported duration agree.
 */
package tools.audio.sound.voice.recorder.device;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Device stand-in for tests: replaces Robolectric's MediaRecorder shadow, which writes no file. As on a
 * device, prepare creates the output file; stop writes the AMR-NB header and one 12.2 kbit/s frame per
 * 20 ms recorded (on the looper clock tests advance), or, with no frame yet, leaves the file empty and throws.
 */
@Implements(MediaRecorder.class)
public class AmrMediaRecorderShadow extends ShadowMediaRecorder {
    /**
     * Uptime in ms at start, or -1 when not recording; stop resets it, so a second stop writes
     * nothing.
     */
    private long startedAt = -1;

    @Implementation
    @Override
    protected void prepare() {
        super.prepare();
        try {
            if (getOutputPath() != null) {
                // Creates or truncates the file, so it exists and is empty from prepare on, even
                // when stop later fails.
                new FileOutputStream(getOutputPath()).close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        // A stop without a start, or with no output path, leaves the file as prepare left it and
        // returns quietly.
        if (startedAt < 0 || getOutputPath() == null) {
            return;
        }
        // Counts whole 20 ms frames only: 1050 ms on the clock gives 52 frames, which MediaFiles
        // reads back as 1040 ms.
        long frames = (SystemClock.uptimeMillis() - startedAt) / 20;
        // Cleared before the throw below, so even a failed stop ends the recording.
        startedAt = -1;
        if (frames == 0) {
            throw new RuntimeException("stop failed: no audio data");
        }
        // Rewrites the file from the start, replacing the empty one from prepare.
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(MediaFiles.AMR_HEADER);
            byte[] frame = new byte[32];
            // A first byte of 0x3C gives (0x3C >> 3) & 0x0F = 7, and MediaFiles' table gives 32
            // bytes for that entry, so each frame is exactly this array; the other bytes stay
            // zero.
            frame[0] = 0x3C;
            for (long i = 0; i < frames; i++) {
                out.write(frame);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Implementation
    protected int getMaxAmplitude() {
        // While recording, the value lies between 1000 and 7999, rises with elapsed time and wraps
        // every 7 s; for example, 7500 ms in gives 1500. Otherwise it is 0.
        return startedAt < 0 ? 0 : 1000 + (int) ((SystemClock.uptimeMillis() - startedAt) % 7000);
    }
}
