/*
 * Replaces MediaScannerConnection.scanFile in tests so that the scan completes at once, on the
 * calling thread, before scanFile returns.
 */
package tools.audio.sound.voice.recorder.cutter;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A media scan that answers, as the device does, with a media store uri for the scanned file. */
@Implements(MediaScannerConnection.class)
public class ScanCallsBackShadow {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        // Only the first path is reported, always with the same row 7 uri; the mime types and
        // context are ignored.
        callback.onScanCompleted(paths[0], Uri.parse("content://media/external/audio/media/7"));
    }
}
