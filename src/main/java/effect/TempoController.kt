package effect

import com.un4seen.bass.BASS

/**
 * The Volume dialog's value: a gain on the channel (1 = unchanged), kept apart from the fader's
 * volume so a fade does not undo it.
 */
class TempoController(private val handle: Int) {
    fun setSpeed(speed: Float) {
        BASS.BASS_ChannelSetAttribute(handle, BASS.BASS_ATTRIB_VOLDSP, speed)
    }
}
