package effect

import com.un4seen.bass.BASS

/** Fades the channel's volume in from 0 or out to 0 over the set durations (ms). */
class VolumeFader(private val handle: Int) {
    private var fadeInDuration = 0
    private var fadeOutDuration = 0

    fun setFadeInDuration(duration: Int) {
        fadeInDuration = duration
    }

    fun setFadeOutDuration(duration: Int) {
        fadeOutDuration = duration
    }

    fun fadeIn() {
        BASS.BASS_ChannelSetAttribute(handle, BASS.BASS_ATTRIB_VOL, 0f)
        BASS.BASS_ChannelSlideAttribute(handle, BASS.BASS_ATTRIB_VOL, 1f, fadeInDuration)
    }

    fun fadeOut() {
        BASS.BASS_ChannelSlideAttribute(handle, BASS.BASS_ATTRIB_VOL, 0f, fadeOutDuration)
    }

    fun reset() {
        BASS.BASS_ChannelSetAttribute(handle, BASS.BASS_ATTRIB_VOL, 1f)
    }
}
