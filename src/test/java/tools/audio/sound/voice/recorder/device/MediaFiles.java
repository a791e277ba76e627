/*
 * Computes a recording's duration from its bytes for the recorder, player and retriever shadows.
 * durationMs sniffs the first 12 bytes and hands off. AMR-NB goes to amrDuration, which counts
 * frames on a fresh stream. WAV goes to wavDuration, which continues on the same stream from the
 * first chunk.
 */
package tools.audio.sound.voice.recorder.device;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Reads a recording's duration from its own header (WAV) or frames (AMR-NB), as the device's parser does. */
final class MediaFiles {
    static final byte[] AMR_HEADER = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * Indexed by the 4-bit frame type in each frame's first byte; each entry is that frame's whole
     * length, first byte included.
     */
    private static final int[] AMR_FRAME_BYTES = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};

    private MediaFiles() {
    }

    /** Duration in ms, or -1 when the file is missing or neither AMR-NB nor WAV. */
    static long durationMs(String path) {
        // A null path, a missing path or a directory gives -1 without opening anything.
        if (path == null || !new File(path).isFile()) {
            return -1;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            byte[] head = new byte[12];
            // A short read leaves n below 12: a 6-byte file can still be AMR, but WAV needs all 12
            // bytes.
            int n = in.read(head);
            if (n >= 6 && new String(head, 0, 6, StandardCharsets.US_ASCII).equals("#!AMR\n")) {
                return amrDuration(path);
            }
            // Needs RIFF at offset 0 and WAVE at offset 8; the stream now sits on the first chunk
            // header, at byte 12.
            if (n == 12 && new String(head, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                    && new String(head, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
                return wavDuration(in);
            }
        } catch (IOException e) {
            // Any read error, such as a chunk cut short before its size, reports -1 instead of
            // propagating.
            return -1;
        }
        return -1;
    }

    private static long amrDuration(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            // Skips the 6-byte magic, which counts for no time.
            in.skip(AMR_HEADER.length);
            long frames = 0;
            int b;
            while ((b = in.read()) != -1) {
                // One byte is read per frame and the rest of the frame is skipped: a 0x3C byte
                // gives type 7, a 32-byte frame, so 31 bytes are skipped.
                in.skip(AMR_FRAME_BYTES[(b >> 3) & 0x0F] - 1);
                frames++;
            }
            // Each AMR-NB frame is 20 ms, so 100 frames give 2000 ms.
            return frames * 20;
        }
    }

    private static long wavDuration(DataInputStream in) throws IOException {
        long byteRate = 0;
        byte[] id = new byte[4];
        while (in.read(id) == 4) {
            // Chunk sizes are little-endian while DataInputStream reads big-endian, hence the byte
            // swap; the mask keeps sizes above 2 GB positive.
            long size = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
            String chunk = new String(id, StandardCharsets.US_ASCII);
            if (chunk.equals("data")) {
                // A data chunk seen before any fmt chunk gives -1. For AudioFixtures.wav at 3000
                // ms: 48000 bytes * 1000 / 16000 = 3000.
                return byteRate > 0 ? size * 1000 / byteRate : -1;
            }
            if (chunk.equals("fmt ")) {
                // Skips format, channels and sample rate to reach the byte rate; the rest of the
                // fmt chunk, size - 12 bytes, is skipped after it.
                in.skipBytes(8);
                byteRate = Integer.reverseBytes(in.readInt());
                in.skipBytes((int) size - 12);
            } else {
                in.skipBytes((int) size);
            }
        }
        // Reached at end of file when there is no data chunk.
        return -1;
    }
}
