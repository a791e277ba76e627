/*
 * Renders part of an audio file to a new file off the main thread and reports progress in whole
 * percents. write reads each kept byte range from a decoding tempo stream in frame-aligned chunks,
 * scales every 16-bit sample by gain and fades, and passes the chunk to a WAV or MP3 sink. save
 * maps the outcome to the listener.
 */
package cutter

import com.un4seen.bass.BASS
import com.un4seen.bass.BASS_FX
import de.sciss.jump3r.lowlevel.LameEncoder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFormat
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import playback.BassControl

/**
 * Writes the kept part of the source (the selection in inside mode, the rest otherwise) with the
 * gain (speed), tempo, pitch (read through a BASS_FX tempo stream, as the preview plays) and
 * linear fades, as "wav" or "mp3".
 * There is no OGG encoder here, so an "ogg" save fails. A failed or cancelled save deletes the
 * partial file.
 */
class SaveTask private constructor(private val b: Builder) {

    /**
     * Times are in milliseconds. The defaults keep the selection at gain 1, with tempo and pitch
     * unchanged, saved as MP3.
     */
    class Builder {
        internal var sourcePath: String? = null
        internal var targetPath = ""
        internal var insideMode = true
        internal var duration = 0
        internal var start = 0
        internal var end = 0
        internal var speed = 1f
        internal var tempo = 0f
        internal var pitch = 0f
        internal var fadeIn = 0
        internal var fadeOut = 0
        internal var codec = "mp3"

        fun sourcePath(path: String?) = apply { sourcePath = path }
        fun targetPath(path: String) = apply { targetPath = path }
        fun insideMode(inside: Boolean) = apply { insideMode = inside }
        fun range(duration: Int, start: Int, end: Int) = apply { this.duration = duration; this.start = start; this.end = end }
        fun effects(speed: Float, tempo: Float, pitch: Float) = apply { this.speed = speed; this.tempo = tempo; this.pitch = pitch }
        fun fades(fadeIn: Int, fadeOut: Int) = apply { this.fadeIn = fadeIn; this.fadeOut = fadeOut }
        fun codec(codec: String) = apply { this.codec = codec }
        fun build() = SaveTask(this)
    }

    /** Call on the main thread: the listener is called there. */
    suspend fun save(listener: SaveProgressListener) {
        val target = File(b.targetPath)
        try {
            withContext(Dispatchers.IO) {
                write(target) { percent -> withContext(Dispatchers.Main) { listener.onProgress(percent) } }
            }
            listener.onComplete()
        } catch (e: CancellationException) {
            target.delete()
            throw e
        } catch (e: Exception) {
            target.delete()
            listener.onError()
        }
    }

    private suspend fun write(target: File, progress: suspend (Int) -> Unit) {
        val decode = BASS.BASS_StreamCreateFile(b.sourcePath, 0, 0, BASS.BASS_STREAM_DECODE)
        // Freeing the tempo stream frees the decode stream too; its positions stay in source bytes.
        val source = BASS_FX.BASS_FX_TempoCreate(decode, BASS.BASS_STREAM_DECODE or BASS_FX.BASS_FX_FREESOURCE)
        if (source == 0) throw IOException("cannot decode ${b.sourcePath}")
        try {
            BASS.BASS_ChannelSetAttribute(source, BASS_FX.BASS_ATTRIB_TEMPO, b.tempo)
            BASS.BASS_ChannelSetAttribute(source, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, b.pitch)
            val info = BASS.BASS_CHANNELINFO()
            BASS.BASS_ChannelGetInfo(source, info)
            fun bytes(ms: Int) = BASS.BASS_ChannelSeconds2Bytes(source, ms / 1000.0)
            val length = BASS.BASS_ChannelGetLength(source, BASS.BASS_POS_BYTE)
            // Inside mode keeps start..end; otherwise it keeps the ranges around it. E.g. start
            // 2000 and end 5000 keep 0..2 s and 5 s onward.
            val parts = if (b.insideMode) listOf(bytes(b.start) to bytes(b.end))
            else listOf(0L to bytes(b.start), bytes(b.end) to length)
            // Bytes of output a source part gives at this tempo.
            fun kept(bytes: Long) = (bytes / (info.chans * 2) / BassControl.tempoScale(b.tempo)).toLong() * info.chans * 2
            // kept gives the output bytes of a source range: bytes / frame size / tempo scale, cut
            // to whole frames. E.g. stereo 400,000 bytes at a scale of 2: 100,000 / 2 = 50,000
            // frames, so 200,000 bytes. The sum drives the fade-out and the percent.
            val total = parts.sumOf { kept(it.second - it.first) }
            val fadeIn = bytes(b.fadeIn)
            val fadeOut = bytes(b.fadeOut)
            val sink = if (b.codec == "wav") WavSink(target, info) else Mp3Sink(target, info, b.codec)
            // Holds 4096 whole frames of 16-bit samples, read and rewritten in place as
            // little-endian shorts.
            val buffer = ByteBuffer.allocate(info.chans * 2 * 4096).order(ByteOrder.LITTLE_ENDIAN)
            var done = 0L
            var percent = -1
            sink.use {
                for ((from, to) in parts) {
                    BASS.BASS_ChannelSetPosition(source, from, BASS.BASS_POS_BYTE)
                    var left = kept(to - from)
                    while (left > 0) {
                        // Checked once per chunk; the throw still closes the sink through use.
                        kotlin.coroutines.coroutineContext.ensureActive()
                        val n = BASS.BASS_ChannelGetData(source, buffer, minOf(left, buffer.capacity().toLong()).toInt())
                        if (n <= 0) break
                        for (i in 0 until n step 2) {
                            val at = done + i
                            var gain = b.speed
                            // at is the output byte offset of this sample. A zero fade never
                            // applies, because at is never negative. E.g. fadeIn of 100,000 and at
                            // of 25,000 scale the gain by 0.25.
                            if (at < fadeIn) gain *= at.toFloat() / fadeIn
                            if (total - at < fadeOut) gain *= (total - at).toFloat() / fadeOut
                            // Saturates instead of wrapping: 20,000 at gain 2 gives 40,000, stored
                            // as 32767.
                            buffer.putShort(i, (buffer.getShort(i) * gain).roundToInt().coerceIn(-32768, 32767).toShort())
                        }
                        it.write(buffer.array(), n)
                        done += n
                        left -= n
                        // Reports only when the whole percent changes. total is positive here,
                        // since the loop runs only while bytes are left. E.g. 15,000 of 1,000,000
                        // reports 1.
                        if (done * 100 / total != percent.toLong()) {
                            percent = (done * 100 / total).toInt()
                            progress(percent)
                        }
                    }
                }
            }
        } finally {
            BASS.BASS_StreamFree(source)
        }
    }

    private interface Sink : AutoCloseable {
        fun write(pcm: ByteArray, length: Int)
    }

    /** 16-bit PCM; the RIFF sizes are filled in on close. */
    private class WavSink(target: File, info: BASS.BASS_CHANNELINFO) : Sink {
        private val file = RandomAccessFile(target, "rw")

        init {
            file.setLength(0)
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            // fmt size 16, format 1 (PCM), channels, rate, byte rate of rate × channels × 2, block
            // align of channels × 2, 16 bits. Both size fields stay zero until close.
            header.put("RIFF".toByteArray()).putInt(0).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(info.chans.toShort()).putInt(info.freq).putInt(info.freq * info.chans * 2)
                .putShort((info.chans * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(0)
            file.write(header.array())
        }

        override fun write(pcm: ByteArray, length: Int) = file.write(pcm, 0, length)

        override fun close() {
            // Writes the RIFF size (length - 8) at offset 4 and the data size (length - 44) at
            // offset 40: a 1,000,044-byte file gets 1,000,036 and 1,000,000.
            val size = file.length()
            file.seek(4)
            file.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((size - 8).toInt()).array())
            file.seek(40)
            file.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((size - 44).toInt()).array())
            file.close()
        }
    }

    /** MP3 through the pure-Java LAME port; any other codec has no encoder. */
    private class Mp3Sink(target: File, info: BASS.BASS_CHANNELINFO, codec: String) : Sink {
        private val encoder: LameEncoder
        private val out: FileOutputStream
        private val mp3: ByteArray

        init {
            if (codec != "mp3") throw IOException("no $codec encoder")
            // The input format matches the PCM above: 16-bit signed little-endian at the source's
            // rate and channel count.
            encoder = LameEncoder(AudioFormat(info.freq.toFloat(), 16, info.chans, true, false), 128,
                LameEncoder.CHANNEL_MODE_AUTO, LameEncoder.QUALITY_MIDDLE, false)
            mp3 = ByteArray(encoder.getMP3BufferSize())
            out = FileOutputStream(target)
        }

        override fun write(pcm: ByteArray, length: Int) {
            var offset = 0
            while (offset < length) {
                // Feeds at most the encoder's PCM buffer per call and writes the MP3 bytes each
                // call returns.
                val n = minOf(encoder.pcmBufferSize, length - offset)
                out.write(mp3, 0, encoder.encodeBuffer(pcm, offset, n, mp3))
                offset += n
            }
        }

        override fun close() {
            // Flushes the remaining frames before the stream closes.
            out.write(mp3, 0, encoder.encodeFinish(mp3))
            encoder.close()
            out.close()
        }
    }
}
