package audio

import android.media.MediaPlayer
import android.util.Log

/** One MediaPlayer for one file; the listener hears each start, pause and completion. */
class AudioPlayer {
    private var player: MediaPlayer? = null
    private var listener: PlayerListener? = null

    fun setListener(listener: PlayerListener?) {
        this.listener = listener
    }

    fun load(path: String) {
        release()
        val mediaPlayer = MediaPlayer()
        try {
            mediaPlayer.setDataSource(path)
            mediaPlayer.prepare()
            mediaPlayer.setOnCompletionListener { notifyState(false) }
            player = mediaPlayer
        } catch (e: Exception) {
            // A file the player cannot open leaves nothing loaded; play and seek then do nothing.
            mediaPlayer.release()
            Log.e("AudioPlayer", "load $path", e)
        }
    }

    fun play() {
        player?.start()
        notifyState(isPlaying())
    }

    fun pause() {
        if (isPlaying()) {
            player?.pause()
            notifyState(false)
        }
    }

    fun isPlaying() = player?.isPlaying ?: false

    fun seekTo(position: Int) {
        player?.seekTo(position)
    }

    fun getCurrentPosition() = player?.currentPosition ?: 0

    fun getDuration() = player?.duration ?: 0

    fun setVolume(volume: Float) {
        player?.setVolume(volume, volume)
    }

    fun release() {
        player?.release()
        player = null
    }

    private fun notifyState(playing: Boolean) {
        listener?.onPlaybackStateChanged(this, 0, playing)
    }
}
