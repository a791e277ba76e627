package bass

import playback.BassControl

object BassHelper {
    fun prepare() = BassControl.initialize()
}
