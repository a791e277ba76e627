package audio

interface PlayerListener {
    fun onPlaybackStateChanged(player: AudioPlayer, trackIndex: Int, isPlaying: Boolean)
}
