package playback

import android.util.Log
import com.un4seen.bass.BASS
import com.un4seen.bass.BASS_FX

/**
 * The app's calls on the BASS engine for one playable channel; positions and durations are in
 * milliseconds of the source.
 */
object BassControl {
    private var initialized = false

    fun initialize() {
        if (!initialized) initialized = BASS.BASS_Init(-1, 44100, 0)
    }

    fun free(handle: Int) {
        if (handle != 0) BASS.BASS_StreamFree(handle)
    }

    fun logError(tag: String) {
        Log.e("BassControl", "$tag: BASS error ${BASS.BASS_ErrorGetCode()}")
    }

    fun setTempo(handle: Int, tempo: Float) {
        BASS.BASS_ChannelSetAttribute(handle, BASS_FX.BASS_ATTRIB_TEMPO, tempo)
    }

    fun setPitch(handle: Int, pitch: Float) {
        BASS.BASS_ChannelSetAttribute(handle, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, pitch)
    }

    // A tempo of +100 % plays two source milliseconds per millisecond.
    fun tempoScale(tempo: Float) = 1 + tempo / 100

    fun isPlaying(handle: Int) = BASS.BASS_ChannelIsActive(handle) == BASS.BASS_ACTIVE_PLAYING

    fun play(handle: Int) {
        BASS.BASS_ChannelPlay(handle, false)
    }

    fun pause(handle: Int) {
        BASS.BASS_ChannelPause(handle)
    }

    fun seek(handle: Int, position: Int) {
        val bytes = BASS.BASS_ChannelSeconds2Bytes(handle, position.coerceAtLeast(0) / 1000.0)
        BASS.BASS_ChannelSetPosition(handle, bytes, BASS.BASS_POS_BYTE)
    }

    fun getPosition(handle: Int) = toMillis(handle, BASS.BASS_ChannelGetPosition(handle, BASS.BASS_POS_BYTE))

    fun getDuration(handle: Int) = toMillis(handle, BASS.BASS_ChannelGetLength(handle, BASS.BASS_POS_BYTE))

    private fun toMillis(handle: Int, bytes: Long) =
        if (bytes < 0) 0 else (BASS.BASS_ChannelBytes2Seconds(handle, bytes) * 1000).toInt()
}
