package app.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * Audio focus for the player screen: focus is taken when playback starts or resumes and given up
 * when it stops; losing it interrupts the screen that last started playback.
 */
public class PlayerStateHelper {

    public interface PlayerStateListener {
        void onPlayerReady();

        void onPlayerStopped();

        void onPlayerInterrupted();

        void pauseOnBackground();
    }

    private static PlayerStateListener listener;

    private static final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
        if ((change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                && listener != null) {
            listener.onPlayerInterrupted();
        }
    };

    public static void onPlaybackStarting(Activity activity) {
        if (activity instanceof PlayerStateListener) {
            listener = (PlayerStateListener) activity;
        }
    }

    public static void onPlaybackStarted(Activity activity) {
        audioManager(activity).requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void onPlaybackStopped(Activity activity) {
        audioManager(activity).abandonAudioFocus(focusListener);
    }

    private static AudioManager audioManager(Activity activity) {
        return (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
