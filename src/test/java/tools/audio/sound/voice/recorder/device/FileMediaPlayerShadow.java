package tools.audio.sound.voice.recorder.device;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Device stand-in for tests: Robolectric's player needs every source registered by the test; this one
 * registers a file source with the duration read from the file itself (AMR-NB frames, WAV header).
 */
@Implements(MediaPlayer.class)
public class FileMediaPlayerShadow extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        long ms = MediaFiles.durationMs(path);
        if (ms >= 0) {
            addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) ms, 0));
        }
        super.setDataSource(path);
    }
}
