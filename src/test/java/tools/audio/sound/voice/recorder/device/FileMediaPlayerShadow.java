/*
 * Lets Robolectric's MediaPlayer play files from disk and follow the playback speed. setDataSource
 * registers the file's own duration before the base class looks the source up. setPlaybackParams
 * stores the params and the cached speed, restarting playback so that the base position banks the
 * time played at the old speed. doStart stamps the looper uptime, which getCurrentPositionRaw and
 * postEventDelayed use to scale clock time by speed.
 */
package tools.audio.sound.voice.recorder.device;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Device stand-in for tests: Robolectric's player needs every source registered by the test; this one
 * registers a file source with the duration read from the file itself (AMR-NB frames, WAV header).
 * It keeps the PlaybackParams it is given and runs its playback clock at their speed, as a device's
 * player does (Robolectric's own gives none and keeps 1x).
 */
@Implements(MediaPlayer.class)
public class FileMediaPlayerShadow extends ShadowMediaPlayer {
    /**
     * Starts at 1x, so getPlaybackParams has a value before anything is set.
     */
    private PlaybackParams params = new PlaybackParams().setSpeed(1f);
    /**
     * Cached from params; it scales both the reported position and the delay of posted events.
     */
    private float speed = 1f;
    /**
     * Uptime of the latest doStart, the same instant the base class counts from.
     */
    private long startedAt;

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        long ms = MediaFiles.durationMs(path);
        // A missing or unknown file registers nothing, so the base class treats it as any
        // unregistered source.
        if (ms >= 0) {
            // Must come before super.setDataSource, which looks up the source's info.
            addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) ms, 0));
        }
        super.setDataSource(path);
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    /** The position played so far stays at the old speed; the clock runs at the new one from now. */
    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        boolean playing = isReallyPlaying();
        // Stopping banks the position reached so far, counted at the old speed through
        // getCurrentPositionRaw.
        if (playing) doStop();
        this.params = params;
        speed = params.getSpeed();
        if (playing) doStart();
    }

    @Override
    public void doStart() {
        // Stamped just before super.doStart, with the looper clock standing still in between, so
        // both count from the same ms.
        startedAt = SystemClock.uptimeMillis();
        super.doStart();
    }

    /** Robolectric's position counts one media ms per clock ms since the start. */
    @Override
    public int getCurrentPositionRaw() {
        int position = super.getCurrentPositionRaw();
        // Adds (speed - 1) ms for each clock ms on top of the base's one, giving speed media ms
        // per clock ms. At 2x, 500 ms after a start from 1000, the base says 1500 and this adds
        // 500, giving 2000.
        return isReallyPlaying() ? position + (int) ((SystemClock.uptimeMillis() - startedAt) * (speed - 1)) : position;
    }

    /** While playing, only the next playback event (the end) is posted: its delay is in media ms. */
    @Override
    public void postEventDelayed(MediaEvent event, long delay) {
        // Media ms become clock ms: 3000 ms left at 2x are posted after 1500 clock ms. When not
        // playing, the delay is passed through unchanged.
        super.postEventDelayed(event, isReallyPlaying() ? (long) (delay / speed) : delay);
    }
}
