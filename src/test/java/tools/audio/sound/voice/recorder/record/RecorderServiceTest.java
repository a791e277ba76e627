/*
 * Drives RecorderService by calling onStartCommand with an "action_type" extra, the way the
 * widget's buttons do, with no activity bound. Each test resets the static recordState and empties
 * the recordings folder, then uses SystemPump to forward intents the service starts and move the
 * main looper on in real time while the recorder works on its own thread. Results are read from
 * RecordStore, the files in RecorderManager.soundRecorderDir, the "segments" cache folder, the
 * notification and the latest toast. A shadow AppWidgetManager keeps the last pushed RemoteViews,
 * and a ContentProvider under the "media" authority returns no row on insert.
 */
package tools.audio.sound.voice.recorder.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.AudioDurationReader;
import cn.fenvaro.soundrecorder.recordermanger.RecorderManager;
import cn.fenvaro.soundrecorder.recordermanger.RecorderService;
import database.RecordStore;
import tools.audio.sound.voice.recorder.R;

/** The widget's commands (action_type 100..105) sent to RecorderService with no activity around. */
@RunWith(RobolectricTestRunner.class)
public class RecorderServiceTest {
    private Application app;
    private RecorderService service;
    private SystemPump system;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // recordState is static, so a value left by an earlier test in the same process would
        // otherwise carry over; 0 is the state the tests expect after a finish.
        RecorderService.recordState = 0;
        // Granted before the service is created, so any check for RECORD_AUDIO finds it held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        service = Robolectric.buildService(RecorderService.class).create().get();
        system = new SystemPump(app, service);
        // Files left by an earlier test would break the exact counts of saved files asserted
        // below.
        SystemPump.emptyRecordingsFolder();
    }

    @Test
    public void widgetRecordPauseResumeFinishSavesOneAmrFileWithItsExtension() throws Exception {
        // 100 sets recordState to 1; pumping 1100 ms gives at least one second of recording, so
        // the notification must read 00:01 to 00:09.
        command(100);
        system.pump(1100);
        assertEquals(1, RecorderService.recordState);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification text may be set only after the first tick, so it is polled rather than
        // read once.
        system.waitFor(() -> shadowOf(shadowOf(notifications).getNotification(1)).getContentText() != null);
        assertTrue(shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString().matches("Recording 00:0[1-9]"));
        // 101 moves recordState to 2; pump(0) still runs one step, so posted work is done before
        // the check.
        command(101);
        system.pump(0);
        assertEquals(2, RecorderService.recordState);
        // Sending 100 again records a second segment of about 400 ms, and 102 finishes and joins
        // both segments into one file.
        command(100);
        system.pump(400);
        command(102);

        // Saving finishes off the main thread, so the test polls until RecordStore holds one row.
        system.waitFor(() -> RecordStore.getInstance(app).getAll().size() == 1);
        File[] saved = new File(RecorderManager.soundRecorderDir).listFiles();
        assertEquals(1, saved.length);
        // The name must be "MyRec_", eight digits, an underscore, six digits and ".amr".
        assertTrue(saved[0].getName(), saved[0].getName().matches("MyRec_\\d{8}_\\d{6}\\.amr"));
        // The second segment is joined without its AMR header: one header, then whole frames.
        byte[] bytes = Files.readAllBytes(saved[0].toPath());
        // Splitting with limit -1 gives one more piece than there are headers, so n headers yield
        // n+1 pieces; pieces minus one must be exactly 1.
        assertEquals(1, new String(bytes, "ISO-8859-1").split("#!AMR\n", -1).length - 1);
        // After the 6-byte "#!AMR\n" header the body must be a multiple of 32 bytes; a second
        // header joined in would add 6 and leave a remainder.
        assertEquals(0, (bytes.length - 6) % 32);
        // About 1100 ms plus 400 ms were recorded, so the read duration must be at least 1400 ms.
        assertTrue(AudioDurationReader.readDuration(saved[0].getPath()) >= 1400);
        assertEquals(0, RecorderService.recordState);
    }

    @Test
    public void emptySegmentIsSavedWithoutHangingTheRecorderThread() {
        // Pause comes straight after start with no pumping, so the only segment holds no audio;
        // finishing must still complete and add one record.
        command(100);
        command(101);
        system.pump(0);
        command(102);

        system.waitFor(() -> RecordStore.getInstance(app).getAll().size() == 1);
        File saved = new File(RecordStore.getInstance(app).getAll().get(0).getPath());
        assertTrue(saved.getName().endsWith(".amr"));
        // An empty segment yields a 0-byte file, without even the AMR header.
        assertEquals(0, saved.length());
    }

    @Test
    public void savedRecordingSurvivesAMediaStoreThatInsertsNoRow() {
        // With this provider every insert into "media" returns null; the file and its record must
        // still be kept.
        Robolectric.setupContentProvider(NoRowMediaStore.class, "media");
        command(100);
        system.pump(300);
        command(102);

        system.waitFor(() -> RecordStore.getInstance(app).getAll().size() == 1);
        File saved = new File(RecordStore.getInstance(app).getAll().get(0).getPath());
        // Longer than the 6-byte header, so audio frames were written, and they must be whole
        // 32-byte frames.
        assertTrue(saved.length() > 6);
        assertEquals(0, (saved.length() - 6) % 32);
    }

    @Test
    public void mp3RecordingWhoseSegmentsCannotBeMergedIsNotReportedSaved() {
        // Committed before the first command, so this recording is made with type "audio/mp3".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_record_type", "audio/mp3").commit();
        // Paused at once: the first segment is empty, which the MP4 merge cannot read.
        command(100);
        command(101);
        system.pump(0);
        command(100);
        system.pump(300);
        command(102);

        // An emptied segments folder marks the end of the failed save; by then no record may
        // exist.
        system.waitFor(() -> segments().length == 0);
        assertTrue(RecordStore.getInstance(app).getAll().isEmpty());
        // The latest toast must not be the success message, whatever else it says.
        assertNotEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingStartedRightAfterAStopKeepsItsSegment() throws Exception {
        command(100);
        system.pump(1100);
        // Holds the recorder thread in a tick, so the save the stop posts there waits behind it.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean hold = new AtomicBoolean(true);
        // Replaces the recording callback; only onElapsed acts, and getAndSet makes only its first
        // call block, for up to 30 seconds.
        service.getRecorder().setRecordingCallback(new RecorderManager.RecordingCallback() {
            @Override public void onSample(long time, int width) { }
            @Override public void onSaveError() { }
            @Override public void onRecordError(int what) { }
            @Override public void onElapsed(long currentTime) {
                if (hold.getAndSet(false)) {
                    held.countDown();
                    try {
                        release.await(30, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        // From here the recorder thread is parked inside onElapsed until release is counted down.
        system.waitFor(() -> held.getCount() == 0);
        // The stop must set recordState to 0 at once even though the save it posts waits behind
        // the held tick.
        command(102);
        system.pump(0);
        assertEquals(0, RecorderService.recordState);
        // A new recording starts before the held thread is released; the queued save of the first
        // recording must not take or delete this one's segment.
        command(100);
        release.countDown();
        system.pump(1100);
        command(102);

        // Both recordings saved and no segment left behind, so each save kept its own audio.
        system.waitFor(() -> RecordStore.getInstance(app).getAll().size() == 2 && segments().length == 0);
        File[] saved = new File(RecorderManager.soundRecorderDir).listFiles();
        assertEquals(2, saved.length);
        for (File file : saved) {
            assertTrue(file.getName(), file.length() > 6);
            assertEquals(0, (file.length() - 6) % 32);
        }
    }

    @Test
    @Config(shadows = PushedWidgetShadow.class)
    public void widgetUpdatesKeepTheirSizeOverManyPausesAndResumes() {
        // After one pair of 200 and 201 the pushed views' parcel size is the baseline; fifty more
        // pairs must leave it unchanged, so the views do not grow with each push.
        command(200);
        command(201);
        int pausedSize = parcelSize(PushedWidgetShadow.pushed);
        for (int i = 0; i < 50; i++) {
            command(200);
            command(201);
        }
        assertEquals(pausedSize, parcelSize(PushedWidgetShadow.pushed));
        // apply inflates the pushed views into a real layout, so the finish and delete buttons can
        // be checked for click listeners.
        View page = PushedWidgetShadow.pushed.apply(app, new FrameLayout(app));
        assertTrue(page.findViewById(R.id.sound_recorder_widget_iv_record_finish).hasOnClickListeners());
        assertTrue(page.findViewById(R.id.sound_recorder_widget_iv_record_delete).hasOnClickListeners());
    }

    /**
     * Writes the views into a fresh Parcel and returns its dataSize, recycling the parcel before
     * returning.
     */
    private static int parcelSize(RemoteViews views) {
        Parcel parcel = Parcel.obtain();
        views.writeToParcel(parcel, 0);
        int size = parcel.dataSize();
        parcel.recycle();
        return size;
    }

    /** The widget host's part: keeps the views last pushed for the provider. */
    @Implements(AppWidgetManager.class)
    public static class PushedWidgetShadow extends ShadowAppWidgetManager {
        /**
         * Static, so it holds the views from whichever test pushed last; only the widget test
         * reads it.
         */
        static RemoteViews pushed;

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Keeps only the latest views; earlier pushes are overwritten.
            pushed = views;
        }
    }

    /**
     * listFiles gives null when the folder does not exist, so that case becomes an empty array and
     * a length of 0 means no segments.
     */
    private File[] segments() {
        File[] files = new File(app.getCacheDir(), "segments").listFiles();
        return files == null ? new File[0] : files;
    }

    /** A media provider whose insert gives no row back. */
    public static class NoRowMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Returning null here is the case savedRecordingSurvivesAMediaStoreThatInsertsNoRow
         * depends on; the other methods return null or 0.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private void command(int actionType) {
        // Every command uses flags 0 and startId 1 on the same service instance.
        service.onStartCommand(new Intent(app, RecorderService.class).putExtra("action_type", actionType), 0, 1);
    }
}
