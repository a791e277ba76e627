/*
 * Stand-in for the native BASS_FX add-on (com.un4seen.bass.BASS_FX): the tempo stream is a channel
 * over its decode source's PCM in the pure-Java engine of BASS.java. Played, its tempo changes the
 * play clock's rate (no sound is output). Decoded, it gives the PCM changed for real: tempo by a
 * plain overlap-add time stretch, pitch by resampling 2^(semitones/12) and stretching back.
 */
package com.un4seen.bass;

import java.nio.ByteBuffer;

public class BASS_FX {
    public static final int BASS_FX_FREESOURCE = 0x10000;
    public static final int BASS_ATTRIB_TEMPO = 0x10000;
    public static final int BASS_ATTRIB_TEMPO_PITCH = 0x10001;

    public static int BASS_FX_TempoCreate(int chan, int flags) {
        BASS.Channel source = BASS.get(chan);
        // The source may be any channel here; BASS_FX needs a decode channel and fails with
        // BASS_ERROR_DECODE otherwise.
        if (source == null) return 0;
        BASS.Channel c = new BASS.Channel();
        c.pcm = source.pcm;
        c.freq = source.freq;
        c.chans = source.chans;
        c.flags = flags & (BASS.BASS_SAMPLE_LOOP | BASS.BASS_STREAM_DECODE);
        c.tempo = true;
        if ((flags & BASS_FX_FREESOURCE) != 0) c.source = source;
        return BASS.add(c);
    }

    /**
     * Output frame o (counted from the last seek) sums two half-overlapping Hann grains of 20 ms:
     * grain k starts k × hop × rate source frames after the seek and is read 2^(pitch/12) frames a
     * frame. The position stays in source bytes, as the engine's is.
     */
    static int read(BASS.Channel c, ByteBuffer buffer, int length) {
        int fb = c.frameBytes(), hop = Math.max(1, c.freq / 50);
        double rate = c.rate, step = Math.pow(2, c.attribs.getOrDefault(BASS_ATTRIB_TEMPO_PITCH, 0f) / 12);
        long start = c.anchor / fb, n = Math.min(length / fb, (long) Math.ceil((c.pcm.length / fb - start) / rate) - c.out);
        if (n <= 0) return -1;
        for (long o = c.out; o < c.out + n; o++) {
            for (int ch = 0; ch < c.chans; ch++) {
                double sum = 0;
                for (long k = o / hop - 1; k <= o / hop; k++) {
                    long m = o - k * hop;
                    double at = start + k * hop * rate + m * step, f = at - Math.floor(at);
                    sum += (0.5 - 0.5 * Math.cos(Math.PI * m / hop))
                        * ((1 - f) * frame(c, (long) Math.floor(at), ch) + f * frame(c, (long) Math.floor(at) + 1, ch));
                }
                int s = (int) Math.max(-32768, Math.min(32767, Math.round(sum))), to = (int) (o - c.out) * fb + ch * 2;
                buffer.put(to, (byte) s).put(to + 1, (byte) (s >> 8));
            }
        }
        c.out += n;
        c.pos = Math.min(c.pcm.length, c.anchor + (long) (c.out * rate) * fb);
        return (int) n * fb;
    }

    private static int frame(BASS.Channel c, long i, int ch) {
        return i < 0 || i >= c.pcm.length / c.frameBytes() ? 0 : BASS.sample(c.pcm, (int) i * c.frameBytes() + ch * 2);
    }
}
