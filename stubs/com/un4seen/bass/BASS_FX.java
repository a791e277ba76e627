/*
 * Stand-in for the native BASS_FX add-on (com.un4seen.bass.BASS_FX): the tempo stream is a playable
 * channel over its decode source's PCM in the pure-Java engine of BASS.java. Tempo changes the
 * play clock's rate; pitch is stored only (no sound is output).
 */
package com.un4seen.bass;

public class BASS_FX {
    public static final int BASS_FX_FREESOURCE = 0x10000;
    public static final int BASS_ATTRIB_TEMPO = 0x10000;
    public static final int BASS_ATTRIB_TEMPO_PITCH = 0x10001;

    public static int BASS_FX_TempoCreate(int chan, int flags) {
        BASS.Channel source = BASS.get(chan);
        if (source == null) return 0;
        BASS.Channel c = new BASS.Channel();
        c.pcm = source.pcm;
        c.freq = source.freq;
        c.chans = source.chans;
        c.flags = flags & BASS.BASS_SAMPLE_LOOP;
        if ((flags & BASS_FX_FREESOURCE) != 0) c.source = source;
        return BASS.add(c);
    }
}
