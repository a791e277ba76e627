package tools.audio.sound.voice.recorder.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceMediaTest {

    @Test
    public void recorderWritesAmrFramesThatRetrieverAndPlayerMeasure() throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "seg.amr");
        MediaRecorder recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(out.getPath());
        recorder.prepare();
        recorder.start();
        SystemClock.sleep(300);
        assertTrue(recorder.getMaxAmplitude() > 0);
        recorder.stop();
        recorder.release();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(out.getPath());
        long ms = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        assertEquals(300, ms);
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(out.getPath());
        player.prepare();
        assertEquals(ms, player.getDuration());
    }

    @Test
    public void wavDurationComesFromItsHeader() throws Exception {
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.wav");
        ByteBuffer b = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(16000);
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(b.array());
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(wav.getPath());
        assertEquals("1000", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
    }
}
