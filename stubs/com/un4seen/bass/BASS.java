/*
 * Stand-in for the native BASS audio engine (com.un4seen.bass.BASS, which cannot be had here).
 * A pure-Java engine with the members the app calls: it decodes WAV (PCM 8/16/24/32-bit, float)
 * and MP3 (through JLayer) into 16-bit PCM and does length, data, level, position, a play clock
 * (no sound output) and the end sync. Any other format gives handle 0 (BASS_ERROR_FILEFORM).
 */
package com.un4seen.bass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BASS {
    public static final int BASS_SAMPLE_LOOP = 4;
    public static final int BASS_STREAM_PRESCAN = 0x20000;
    public static final int BASS_STREAM_DECODE = 0x200000;
    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_LEVEL_STEREO = 2;
    public static final int BASS_LEVEL_RMS = 4;
    public static final int BASS_SYNC_END = 2;
    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_PAUSED = 3;
    public static final int BASS_ATTRIB_VOL = 2;
    public static final int BASS_ATTRIB_VOLDSP = 0x13;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_FILEFORM = 41;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    /**
     * Only freq and chans; the structure in BASS also carries flags, type, resolution, plugin and
     * file name.
     */
    public static class BASS_CHANNELINFO {
        public int freq;
        public int chans;
    }

    static final class Channel {
        byte[] pcm;
        int freq, chans, flags;
        long pos, clockStart;
        boolean playing, tempo;
        float rate = 1f;
        long anchor, out;
        Channel source;
        final Map<Integer, Float> attribs = new ConcurrentHashMap<>();
        final List<SYNCPROC> syncs = new ArrayList<>();
        final List<Object> users = new ArrayList<>();
        int frameBytes() { return chans * 2; }
    }

    static final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "bass-clock");
        t.setDaemon(true);
        return t;
    });
    private static int nextHandle = 1;
    private static int error;

    /**
     * Always returns true and sets up nothing, whereas the real BASS_Init opens an output device
     * and can fail.
     */
    public static boolean BASS_Init(int device, int freq, int flags) {
        return true;
    }

    /**
     * Here the code is one global value that no successful call clears; BASS keeps it per thread
     * and resets it to BASS_OK after a successful call.
     */
    public static int BASS_ErrorGetCode() {
        return error;
    }

    /**
     * offset and length are ignored, so the whole file is always read; BASS starts reading at
     * offset and stops after length bytes.
     */
    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        Channel c = new Channel();
        try {
            byte[] data = Files.readAllBytes(Paths.get(file));
            if (!decodeWav(c, data) && !decodeMp3(c, data)) {
                error = BASS_ERROR_FILEFORM;
                return 0;
            }
        } catch (Exception e) {
            error = BASS_ERROR_FILEOPEN;
            return 0;
        }
        c.flags = flags;
        return add(c);
    }

    static synchronized int add(Channel c) {
        channels.put(nextHandle, c);
        return nextHandle++;
    }

    static Channel get(int handle) {
        Channel c = channels.get(handle);
        if (c == null) error = BASS_ERROR_HANDLE;
        return c;
    }

    public static long BASS_ChannelGetLength(int handle, int mode) {
        Channel c = get(handle);
        return c == null ? -1 : c.pcm.length;
    }

    /**
     * length is read as a plain byte count with no BASS_DATA flags. Every read moves the position
     * on, even on a played channel, where BASS returns recent output without using it up.
     */
    public static synchronized int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
        Channel c = get(handle);
        if (c == null || c.pos >= c.pcm.length) return -1;
        if (c.tempo && (c.flags & BASS_STREAM_DECODE) != 0) return BASS_FX.read(c, buffer, length);
        int n = (int) Math.min(length - length % c.frameBytes(), c.pcm.length - c.pos);
        for (int i = 0; i < n; i++) buffer.put(i, c.pcm[(int) c.pos + i]);
        c.pos += n;
        return n;
    }

    /** Reads the next `length` seconds from the decode position, as BASS does on a decode channel. */
    public static synchronized boolean BASS_ChannelGetLevelEx(int handle, float[] levels, float length, int flags) {
        // flags are ignored, so the levels are always RMS; BASS gives peak levels unless
        // BASS_LEVEL_RMS is set.
        Channel c = get(handle);
        if (c == null) return false;
        int frames = Math.max(1, (int) (c.freq * length));
        double[] sum = new double[2];
        int start = (int) c.pos, end = (int) Math.min(c.pcm.length, c.pos + (long) frames * c.frameBytes());
        int count = 0;
        for (int i = start; i + c.frameBytes() <= end; i += c.frameBytes(), count++) {
            for (int ch = 0; ch < Math.min(2, c.chans); ch++) {
                double s = sample(c.pcm, i + ch * 2) / 32768.0;
                sum[ch] += s * s;
            }
        }
        c.pos = end;
        for (int ch = 0; ch < 2; ch++) {
            levels[ch] = count == 0 ? 0f : (float) Math.sqrt(sum[Math.min(ch, c.chans - 1)] / count);
        }
        return true;
    }

    public static synchronized long BASS_ChannelGetPosition(int handle, int mode) {
        Channel c = get(handle);
        if (c == null) return -1;
        if (c.playing) {
            long bytes = (long) ((System.nanoTime() - c.clockStart) / 1e9 * c.freq * c.rate) * c.frameBytes();
            return Math.min(c.pcm.length, c.pos + bytes);
        }
        return c.pos;
    }

    public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Channel c = get(handle);
        if (c == null) return false;
        // A position out of range is clamped here, where BASS refuses it and returns false.
        c.pos = Math.max(0, Math.min(c.pcm.length, pos - pos % c.frameBytes()));
        c.anchor = c.pos;
        c.out = 0;
        if (c.playing) restartClock(handle, c);
        return true;
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Channel c = get(handle);
        return c == null ? -1 : (double) pos / c.frameBytes() / c.freq;
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Channel c = get(handle);
        return c == null ? -1 : (long) (pos * c.freq) * c.frameBytes();
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        Channel c = get(handle);
        if (c == null) return false;
        info.freq = c.freq;
        info.chans = c.chans;
        return true;
    }

    public static synchronized boolean BASS_StreamFree(int handle) {
        Channel c = channels.remove(handle);
        if (c == null) return false;
        c.playing = false;
        if (c.source != null) channels.values().remove(c.source);
        return true;
    }

    public static synchronized int BASS_ChannelFlags(int handle, int flags, int mask) {
        Channel c = get(handle);
        if (c == null) return -1;
        c.flags = (c.flags & ~mask) | (flags & mask);
        return c.flags;
    }

    public static synchronized int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Channel c = get(handle);
        // Only BASS_SYNC_END is kept; other sync types, which BASS accepts, give 0 here.
        if (c == null || type != BASS_SYNC_END) return 0;
        c.syncs.add(proc);
        c.users.add(user);
        return c.syncs.size();
    }

    public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel c = get(handle);
        // A decode channel gives false here without BASS_ERROR_DECODE being set, as BASS would set
        // it.
        if (c == null || (c.flags & BASS_STREAM_DECODE) != 0) return false;
        if (restart) c.pos = 0;
        c.playing = true;
        restartClock(handle, c);
        return true;
    }

    public static synchronized boolean BASS_ChannelPause(int handle) {
        Channel c = get(handle);
        if (c == null || !c.playing) return false;
        c.pos = BASS_ChannelGetPosition(handle, BASS_POS_BYTE);
        c.playing = false;
        return true;
    }

    public static int BASS_ChannelIsActive(int handle) {
        Channel c = get(handle);
        if (c == null) return BASS_ACTIVE_STOPPED;
        // A decode channel never plays here, so one read part of the way reports paused; BASS
        // reports playing or stopped for decode channels.
        return c.playing ? BASS_ACTIVE_PLAYING : c.pos > 0 && c.pos < c.pcm.length ? BASS_ACTIVE_PAUSED : BASS_ACTIVE_STOPPED;
    }

    public static synchronized boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        Channel c = get(handle);
        if (c == null) return false;
        c.attribs.put(attrib, value);
        if (attrib == BASS_FX.BASS_ATTRIB_TEMPO) {
            if (c.playing) c.pos = BASS_ChannelGetPosition(handle, BASS_POS_BYTE);
            c.rate = 1f + value / 100f;
            if (c.playing) restartClock(handle, c);
        }
        return true;
    }

    /** No sound is output, so a slide only sets the attribute's end value. */
    public static boolean BASS_ChannelSlideAttribute(int handle, int attrib, float value, int time) {
        return BASS_ChannelSetAttribute(handle, attrib, value);
    }

    private static void restartClock(int handle, Channel c) {
        c.clockStart = System.nanoTime();
        long nanos = (long) ((c.pcm.length - c.pos) / c.frameBytes() * 1e9 / c.freq / c.rate);
        long started = c.clockStart;
        clock.schedule(() -> onClock(handle, c, started), nanos, TimeUnit.NANOSECONDS);
    }

    private static void onClock(int handle, Channel c, long started) {
        List<SYNCPROC> procs;
        synchronized (BASS.class) {
            if (!c.playing || c.clockStart != started || channels.get(handle) != c) return;
            if ((c.flags & BASS_SAMPLE_LOOP) != 0) {
                c.pos = 0;
                restartClock(handle, c);
                return;
            }
            c.pos = c.pcm.length;
            c.playing = false;
            procs = new ArrayList<>(c.syncs);
        }
        for (int i = 0; i < procs.size(); i++) procs.get(i).SYNCPROC(i + 1, handle, 0, c.users.get(i));
    }

    static int sample(byte[] pcm, int i) {
        return (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
    }

    private static boolean decodeWav(Channel c, byte[] d) {
        if (d.length < 12 || !new String(d, 0, 4).equals("RIFF") || !new String(d, 8, 4).equals("WAVE")) return false;
        ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        int format = 0, bits = 0;
        for (int p = 12; p + 8 <= d.length; ) {
            String id = new String(d, p, 4);
            int size = b.getInt(p + 4);
            int body = p + 8;
            if (id.equals("fmt ")) {
                format = b.getShort(body) & 0xffff;
                c.chans = b.getShort(body + 2);
                c.freq = b.getInt(body + 4);
                bits = b.getShort(body + 14);
                if (format == 0xFFFE) format = b.getShort(body + 24) & 0xffff;
            } else if (id.equals("data") && c.chans > 0) {
                int bytes = bits / 8, n = Math.min(size, d.length - body) / bytes;
                c.pcm = new byte[n * 2];
                for (int i = 0; i < n; i++) {
                    int at = body + i * bytes, s;
                    if (format == 3 && bits == 32) s = (int) Math.max(-32768, Math.min(32767, b.getFloat(at) * 32768));
                    else if (bits == 8) s = ((d[at] & 0xff) - 128) << 8;
                    else s = b.getShort(at + bytes - 2);
                    c.pcm[2 * i] = (byte) s;
                    c.pcm[2 * i + 1] = (byte) (s >> 8);
                }
                return format == 1 || format == 3;
            }
            p = body + size + (size & 1);
        }
        return false;
    }

    /** JLayer fills its static synthesis tables without a lock, so MP3 decodes run one at a time. */
    private static final Object mp3Decoder = new Object();

    private static boolean decodeMp3(Channel c, byte[] d) throws Exception {
        synchronized (mp3Decoder) {
            boolean id3 = d.length > 3 && d[0] == 'I' && d[1] == 'D' && d[2] == '3';
            if (!id3 && (d.length < 2 || (d[0] & 0xff) != 0xff || (d[1] & 0xe0) != 0xe0)) return false;
            try (InputStream in = new ByteArrayInputStream(d)) {
                javazoom.jl.decoder.Bitstream stream = new javazoom.jl.decoder.Bitstream(in);
                javazoom.jl.decoder.Decoder decoder = new javazoom.jl.decoder.Decoder();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                javazoom.jl.decoder.Header h;
                while ((h = stream.readFrame()) != null) {
                    javazoom.jl.decoder.SampleBuffer buf = (javazoom.jl.decoder.SampleBuffer) decoder.decodeFrame(h, stream);
                    c.freq = buf.getSampleFrequency();
                    c.chans = buf.getChannelCount();
                    for (int i = 0; i < buf.getBufferLength(); i++) {
                        short s = buf.getBuffer()[i];
                        out.write(s);
                        out.write(s >> 8);
                    }
                    stream.closeFrame();
                }
                c.pcm = out.toByteArray();
                return c.chans > 0;
            }
        }
    }
}
