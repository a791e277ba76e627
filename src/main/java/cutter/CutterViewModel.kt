/*
 * Loads an audio file into a BASS tempo stream for playback, while a second decode stream builds a
 * waveform of level points; loadFromPath starts both as concurrent IO coroutines. Settings and
 * positions live in LiveData that the UI observes, and each effect setter sends the clamped value
 * to the stream before storing it. Inside mode plays only between the start and end marks, and
 * outside mode plays the file but jumps over that range. While playing, a 100 ms main-thread tick
 * posts the position, enforces the range and starts fade-outs. saveFile hands the same range,
 * effects and fades to SaveTask and reports through the base class LiveData.
 */
package cutter

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.un4seen.bass.BASS
import com.un4seen.bass.BASS_FX
import effect.TempoController
import effect.VolumeFader
import java.nio.ByteBuffer
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import playback.BassControl

class CutterViewModel(application: Application) : BaseCutterViewModel(application) {
    private val audioManager = (application.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var loadJob: Job? = null
    private var sourcePath: String? = null
    private var fader: VolumeFader? = null
    private var streamHandle = 0
    private var tempoHandle = 0
    private var tempoController: TempoController? = null
    private var duration = 0
    private var fadeDuration = 0
    /**
     * Both flags are true while armed. The tick clears one when it acts, so a range jump or
     * fade-out fires once per crossing. It is re-armed when the position leaves that zone or when
     * stopAt starts playback.
     */
    private var startTriggered: Boolean = true
    private var endTriggered: Boolean = true

    private val insideMode = MutableLiveData<Boolean>()
    private val startPosition = MutableLiveData<Int>()
    private val endPosition = MutableLiveData<Int>()
    private val currentPosition = MutableLiveData<Int>()
    private val playbackState = MutableLiveData<Pair<Int, Boolean>>() //-1 reset, 0 loading, 1 ready, 2 playing, 3 paused, 5 playback end, 6 error
    private val speed = MutableLiveData<Float>()
    private val tempo = MutableLiveData<Float>()
    private val pitch = MutableLiveData<Float>()
    private val fadeInLevel = MutableLiveData<Int>()
    private val fadeOutLevel = MutableLiveData<Int>()
    private val waveform = MutableLiveData<Pair<Float, List<Int>>>()

    init {
        BassControl.initialize()
        insideMode.postValue(true)
        playbackState.postValue(-1 to false)
    }

    /**
     * Uses its own decode stream, separate from the playback handle, and posts the waveform while
     * decoding. The loop keeps its own handle, so a later load replacing streamHandle is not
     * touched, and it stops at its next pass once its load is cancelled.
     */
    private suspend fun loadWaveform(path: String) {
        BassControl.free(streamHandle)
        // Stored in streamHandle so that onCleared or the next load can free it while decoding is
        // still running.
        val handle = BASS.BASS_StreamCreateFile(path, 0, 0, BASS.BASS_STREAM_DECODE or BASS.BASS_STREAM_PRESCAN)
        streamHandle = handle
        val length = BASS.BASS_ChannelGetLength(handle, BASS.BASS_POS_BYTE)
        // Block size in bytes, chosen so the file splits into about WAVEFORM_POINTS blocks; a
        // 1,000,000-byte length gives 5,000-byte blocks and about 200 points.
        val size = (length / WAVEFORM_POINTS).toInt()

        // A zero-length stream posts no waveform.
        if (length == 0L) return

        val list = mutableListOf<Int>()
        val data = ByteBuffer.allocate(size)
        // Reads one block per pass until BASS_ChannelGetData returns -1 at the end of the data or
        // on an error, or until the load is cancelled.
        while (coroutineContext.isActive && BASS.BASS_ChannelGetData(handle, data, data.limit()) != -1) {
            val levels = floatArrayOf(0f, 0f) // left/right levels of the current block
            // Measures the RMS level of both stereo channels over LEVEL_UPDATE seconds; only the
            // left value is used below.
            BASS.BASS_ChannelGetLevelEx(handle, levels, LEVEL_UPDATE, BASS.BASS_LEVEL_STEREO or BASS.BASS_LEVEL_RMS)
            // clamp the level to [0, 1]
            levels[0] = max(levels[0], 0f)
            levels[0] = min(levels[0], 1f)
            // Stored as a whole percentage, so a level of 0.374 becomes 37.
            list.add((levels[0] * ONE_HUNDRED).toInt())

            val progressFloat = (BASS.BASS_ChannelGetPosition(handle, BASS.BASS_POS_BYTE) * 1F)
            // For example, byte position 250,000 of 1,000,000 gives 0.25.
            val res = progressFloat / length

            // The first value is the fraction of the file decoded so far (0..1), so observers can
            // draw the waveform as it grows. Each post carries a copy, as the loop keeps appending.
            waveform.postValue(res to list.toList())
        }
        // Resets the handle to 0, unless a later load has replaced it, so a later free in onCleared
        // or on reload does not reuse a freed handle.
        BASS.BASS_StreamFree(handle)
        if (streamHandle == handle) streamHandle = 0
    }

    /**
     * Uses LiveData.setValue on the caller's thread, so loadFromPath must be called on the main
     * thread. The marks drop to 0 until setDataSource sets the defaults for the new file.
     */
    private fun resetState() {
        BassControl.free(tempoHandle)
        setPlaybackState(-1)
        speed.value = DEFAULT_SPEED
        tempo.value = DEFAULT_TEMPO
        pitch.value = DEFAULT_PITCH
        fadeInLevel.value = DEFAULT_INT
        fadeOutLevel.value = DEFAULT_INT
        duration = DEFAULT_INT
        setStartPosition(0)
        setEndPosition(0)
    }

    private fun setPlaybackState(state: Int, forceTransit: Boolean = false) {
        // True when state 2 is entered or left: 1 to 2 or 2 to 3 gives true, and 3 to 3 gives
        // false. forceTransit sets it in any case. It reads value, which changes only once an
        // earlier postValue has been delivered.
        var isTransitioning = playbackState.value?.first == 2 != (state == 2)
        playbackState.postValue(state to (isTransitioning || forceTransit))
    }

    private suspend fun setDataSource(path: String) {
        setPlaybackState(0)

        val stream = BASS.BASS_StreamCreateFile(path, 0, 0, BASS.BASS_STREAM_DECODE or BASS.BASS_STREAM_PRESCAN)
        // BASS_FX_FREESOURCE makes freeing the tempo stream also free the decode stream.
        tempoHandle = BASS_FX.BASS_FX_TempoCreate(stream, BASS_FX.BASS_FX_FREESOURCE or BASS.BASS_SAMPLE_LOOP)
        if (tempoHandle == 0) {
            // Without a tempo stream nothing frees the decode stream, so it is freed here.
            BassControl.free(stream)
            setPlaybackState(6, true)
            BassControl.logError("setDataSource")
        } else {
            // With flags 0 under the BASS_SAMPLE_LOOP mask, the loop flag is cleared, so the
            // stream stops at its end instead of looping.
            BASS.BASS_ChannelFlags(tempoHandle, 0, BASS.BASS_SAMPLE_LOOP)
            // BASS calls onSyncEnd from its own thread when the end is reached, and that path
            // posts its state with postValue.
            BASS.BASS_ChannelSetSync(tempoHandle, BASS.BASS_SYNC_END, 0, BASS.SYNCPROC { _, _, _, _ -> onSyncEnd() }, 0)
            fader = VolumeFader(tempoHandle)
            // Applies the stored speed, tempo and pitch so the new stream starts with them.
            tempoController = TempoController(tempoHandle).also { it.setSpeed(getSpeed()) }
            BassControl.setTempo(tempoHandle, getTempo())
            BassControl.setPitch(tempoHandle, getPitch())
            duration = BassControl.getDuration(tempoHandle)
            // For example, a duration of 90,000 gives 5,000, 30,000 gives 1,000, 5,000 gives 300,
            // and 800 gives 0.
            fadeDuration = when {
                duration > ONE_MIN -> FIVE_SECONDS
                duration > TEN_SECONDS -> ONE_SECOND
                duration > ONE_SECOND -> THREE_HUNDREDS_MILLIS
                else -> 0
            }
            // setStartPosition uses setValue, so this runs on Main. The default marks sit at 20%
            // and 80%: a duration of 50,000 gives 10,000 and 40,000.
            withContext(Dispatchers.Main) {
                setStartPosition((getDuration() * DEFAULT_START).toInt())
                setEndPosition((getDuration() * DEFAULT_END).toInt())
            }
            // Ready is posted only after the marks are set.
            setPlaybackState(1, true)
        }
    }

    private fun onSyncEnd() {
        // Reports the end, then rewinds to the start mark in inside mode or to 0 otherwise, ready
        // for the next play.
        setPlaybackState(5)
        if (isInsideMode()) {
            seekTo(getStartPosition())
        } else {
            seekTo(0)
        }
    }

    private fun onAudioFocusChange(focus: Int) {
        // Ducking and focus gains are ignored, and playback is not resumed when focus returns.
        if (focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focus == AudioManager.AUDIOFOCUS_LOSS) { pause() }
    }

    private fun abandonAudioFocus() {
        audioManager.abandonAudioFocus(audioFocusListener)
    }

    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { onAudioFocusChange(it) }

    private fun updatePlaybackPosition() {
        // With no stream loaded, or after a failed load, nothing is posted and no tick is
        // scheduled.
        if (tempoHandle == 0) return

        val position = getCurrentPosition()
        currentPosition.postValue(position)

        if (isInsideMode()) {
            // Reaching the end mark pauses and rewinds to the start mark, so inside mode does not
            // run on past the selection.
            if (position >= getEndPosition()) {
                pause()
                seekTo(getStartPosition())
            }
            // The fade-out window starts getFadeOutLevel before the end mark, scaled by
            // BassControl.tempoScale for the current tempo. With end 40,000, fade 2,000 and a
            // scale of 1, it covers 38,000 to 39,999.
            if (position >= getEndPosition() - (getFadeOutLevel() * BassControl.tempoScale(getTempo())) && position < getEndPosition()) {
                if (endTriggered) {
                    endTriggered = false
                    fader?.fadeOut()
                }
            } else {
                endTriggered = true
            }
        } else {
            // Entering the cut range, strictly after start, jumps to its end: with marks 10,000
            // and 40,000, position 10,100 seeks to 40,000. If the range reaches the file end,
            // nothing follows it, so playback pauses and rewinds to 0 unless start is already 0.
            if (position > getStartPosition() && position < getEndPosition()) {
                if (startTriggered) {
                    startTriggered = false
                    if (getEndPosition() == duration) {
                        pause()
                        if (getStartPosition() != 0) {
                            seekTo(0)
                        }
                    } else {
                        seekTo(getEndPosition())
                    }
                }
            } else if (position <= getStartPosition()) {
                // Re-armed only at or before the start mark, for example after a rewind to 0.
                startTriggered = true
            }
            // Same window as inside mode, but measured from the file end, since outside mode plays
            // up to duration.
            if (position >= duration - (getFadeOutLevel() * BassControl.tempoScale(getTempo())) && position < duration) {
                if (endTriggered) {
                    endTriggered = false
                    fader?.fadeOut()
                }
            } else {
                endTriggered = true
            }
        }

        // Removing before posting keeps at most one tick pending, even when seekTo calls this
        // while the ticker is running.
        mainHandler.removeCallbacks(positionTicker)
        mainHandler.postDelayed(positionTicker, ONE_TENTH_SECOND)
    }

    private val positionTicker = Runnable { onPositionTick() }

    private fun onPositionTick() {
        // The chain stops once playback is paused or ended, and play restarts it.
        if (BassControl.isPlaying(tempoHandle)) {
            updatePlaybackPosition()
        }
    }

    fun getRemainingDuration(): Int {
        // With duration 50,000 and marks 10,000 to 40,000, inside mode gives 30,000 and outside
        // mode gives 20,000.
        return if (isInsideMode()) {
            getEndPosition() - getStartPosition()
        } else {
            duration - (getEndPosition() - getStartPosition())
        }
    }

    fun loadFromPath(path: String) {
        resetState()
        sourcePath = path
        loadJob?.cancel()
        // Cancelling the previous load stops its waveform loop at its next pass. setDataSource and
        // loadWaveform then run as concurrent children on the IO dispatcher, each with its own
        // stream.
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            async { setDataSource(path) }
            async { loadWaveform(path) }
        }
    }

    fun releasePlayer() = pause()

    fun pause() {
        BassControl.pause(tempoHandle)
        setPlaybackState(3)
    }

    fun play() {
        requestAudioFocus()
        BassControl.play(tempoHandle)
        setPlaybackState(2)
        updatePlaybackPosition()
    }

    fun togglePlayPause() {
        if (isPlaying()) { pause() } else {
            // Inside mode restarts from the start mark when the position is outside the selection.
            // Outside mode restarts from 0 when the position lies in the cut range. Otherwise
            // playback resumes where it is.
            var currentPos = getCurrentPosition()
            if (isInsideMode()) {
                if (currentPos < getStartPosition() || currentPos >= getEndPosition()) { currentPos = getStartPosition() }
            } else if (currentPos >= getStartPosition() && currentPos < getEndPosition()) { currentPos = 0 }
            stopAt(currentPos)
        }
    }

    fun requestAudioFocus() {
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    fun saveFile(targetPath: String, codec: String) {
        // Reads the current range, effects and fades once, when the call is made.
        val worker = SaveTask.Builder()
            .sourcePath(sourcePath)
            .targetPath(targetPath)
            .insideMode(isInsideMode())
            .range(duration, getStartPosition(), getEndPosition())
            .effects(getSpeed(), getTempo(), getPitch())
            .fades(getFadeInLevel(), getFadeOutLevel())
            .codec(codec)
            .build()

        // A new save cancels any running one. The LiveData are reset first, so observers do not
        // see the previous result.
        job?.cancel()
        job = viewModelScope.launch {
            progress.value = 0
            finished.value = false
            failed.value = false
            // The callbacks use setValue, so they must arrive on the main thread.
            worker.save( object : SaveProgressListener {
                override fun onComplete() {
                    finished.value = true
                    // The Files tab reloads its list on this broadcast.
                    getApplication<Application>().run { sendBroadcast(Intent("save_cutter_record_broadcast").setPackage(packageName)) }
                }
                override fun onError() { failed.value = true }
                override fun onProgress(progress: Int) { this@CutterViewModel.progress.value = progress }
            })
        }
    }

    fun seekTo(position: Int) {
        BassControl.seek(tempoHandle, position)
        updatePlaybackPosition()
    }

    fun stopAt(position: Int) {
        if (isPlaying()) { pause() }
        // Clears any fade in progress before the seek.
        fader?.reset()
        BassControl.seek(tempoHandle, position)
        // A fade-in plays only when inside mode starts at the start mark, or when outside mode has
        // its start mark at 0.
        if (isInsideMode()) { if (position == getStartPosition()) fader?.fadeIn() } else { if (getStartPosition() == 0) fader?.fadeIn() }
        // Re-armed so the first ticks after the seek can jump or fade again.
        endTriggered = true
        startTriggered = true
        play()
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling the load stops the waveform loop. Removing all callbacks with a null token
        // drops the pending tick, so it does not run after the handles are freed.
        loadJob?.cancel()
        BassControl.free(tempoHandle)
        BassControl.free(streamHandle)
        abandonAudioFocus()
        mainHandler.removeCallbacksAndMessages(null)
    }

    fun setEndPosition(value: Int) { endPosition.value = value }

    fun setFadeOutLevel(value: Int) {
        // Clamped to 0..10,000, so 12,000 becomes 10,000. The fader and the LiveData get the same
        // clamped value.
        var newTune = value.coerceIn(0, TEN_SECONDS)
        fader?.setFadeOutDuration(newTune)
        fadeOutLevel.value = newTune
    }

    fun setSpeed(value: Float) {
        // Speed is clamped to 0..5, pitch to -10..10 and tempo to -50..100 by the setters below.
        var newTune = value.coerceIn(0f, 5f)
        tempoController?.setSpeed(newTune)
        speed.value = newTune
    }

    fun setPitch(value: Float) {
        var newTune = value.coerceIn(-10f, 10f)
        BassControl.setPitch(tempoHandle, newTune)
        pitch.value = newTune
    }

    fun setTempo(value: Float) {
        var newTune = value.coerceIn(-50f, 100f)
        BassControl.setTempo(tempoHandle, newTune)
        tempo.value = newTune
    }

    fun setInsideMode(value: Boolean) {
        // Pauses before switching so the ticks do not apply the old mode's jumps. Setting the same
        // value does nothing.
        if (insideMode.value != value) {
            pause()
            insideMode.value = value
        }
    }

    fun getSpeed() = speed.value ?: DEFAULT_SPEED
    fun getSpeedLive() = speed
    fun getFadeDuration() = fadeDuration
    fun getPitch() = pitch.value ?: DEFAULT_PITCH
    fun getPitchLive() = pitch
    fun getPlaybackStateLive() = playbackState
    fun getStartPosition()  = startPosition.value ?: 0
    fun getStartPositionLive() = startPosition
    fun getTempo() = tempo.value ?: DEFAULT_TEMPO
    fun getTempoLive() = tempo
    fun getInsideModeLive() = insideMode
    fun getWaveformLive() = waveform

    fun isPlaying() = BassControl.isPlaying(tempoHandle)
    /**
     * Defaults to true, matching the value posted in init.
     */
    fun isInsideMode() = insideMode.value ?: true

    fun getCurrentPosition(): Int = BassControl.getPosition(tempoHandle)
    fun getCurrentPositionLive() = currentPosition

    fun getDuration() = duration

    fun getEndPosition() = endPosition.value ?: 0
    fun getEndPositionLive() = endPosition

    fun getFadeInLevelLive() = fadeInLevel
    fun getFadeInLevel() = fadeInLevel.value ?: 0

    fun getFadeOutLevelLive() = fadeOutLevel
    fun getFadeOutLevel() = fadeOutLevel.value ?: 0

    fun setStartPosition(value: Int) { startPosition.value = value }

    fun setFadeInLevel(value: Int) {
        var newTune = value.coerceIn(0, TEN_SECONDS)
        fader?.setFadeInDuration(newTune)
        fadeInLevel.value = newTune
    }

    companion object {
        const val WAVEFORM_POINTS = 200
        const val LEVEL_UPDATE = 0.01f
        const val DEFAULT_SPEED = 1F
        const val DEFAULT_INT = 0
        const val DEFAULT_TEMPO = 0F
        const val DEFAULT_PITCH = 0F
        const val ONE_SECOND = 1_000
        const val ONE_TENTH_SECOND = 100L
        const val ONE_MIN = ONE_SECOND * 60
        const val TEN_SECONDS = ONE_SECOND * 10
        const val THREE_HUNDREDS_MILLIS = 300
        const val FIVE_SECONDS = ONE_SECOND * 5
        const val ONE_HUNDRED = 100
        const val DEFAULT_START = .2F
        const val DEFAULT_END = .8F
    }

}
