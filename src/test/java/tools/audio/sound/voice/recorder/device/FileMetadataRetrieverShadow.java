/*
 * Makes Robolectric's MediaMetadataRetriever report a file's real duration. Each path passed in is
 * measured by MediaFiles and registered before the base class resolves it, and file uris are
 * routed to the path form so they get the same treatment.
 */
package tools.audio.sound.voice.recorder.device;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Device stand-in for tests: Robolectric's retriever knows only metadata a test registered; this one
 * reports METADATA_KEY_DURATION read from the file itself (AMR-NB frames, WAV header).
 */
@Implements(MediaMetadataRetriever.class)
public class FileMetadataRetrieverShadow extends ShadowMediaMetadataRetriever {

    @Implementation
    @Override
    protected void setDataSource(String path) {
        long ms = MediaFiles.durationMs(path);
        if (ms >= 0) {
            // Registered before super.setDataSource, so the base class finds the duration when it
            // loads the path's metadata. Files that MediaFiles cannot read get no duration.
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        }
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            // Only file uris are measured; other schemes keep the base behaviour, which knows only
            // registered metadata.
            setDataSource(uri.getPath());
        } else {
            super.setDataSource(context, uri);
        }
    }
}
