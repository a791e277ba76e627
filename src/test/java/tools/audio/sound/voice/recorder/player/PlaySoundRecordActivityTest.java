/*
 * Tests the playback screen under Robolectric with files in the app's sound_recorder folder. amr
 * and wav write audio of a known length, row stores its RecordEntity, and start opens
 * PlaySoundRecordActivity on the file. The helpers click, seek and use the menus as a user would.
 * Tests check drawable ids, texts, the stored row, files, audio focus and MediaPlayer state. Timed
 * tests pause ShadowChoreographer so that frames follow the looper clock.
 */
package tools.audio.sound.voice.recorder.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.util.ClickThrottle;
import app.util.TimeFormat;
import cn.fenvaro.soundrecorder.activity.PlaySoundRecordActivity;
import cn.fenvaro.soundrecorder.view.MyHorizontalScrollView;
import cn.fenvaro.soundrecorder.recordermanger.RecorderManager;
import database.RecordStore;
import entity.RecordEntity;
import recorder.list.AudioFile;
import tools.audio.sound.voice.recorder.R;

@RunWith(RobolectricTestRunner.class)
public class PlaySoundRecordActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();


    /** AMR-NB file of 20 ms frames. */
    private File amr(String name, int frames) throws IOException {
        // The file is the six-byte header and then copies of one 13-byte frame. Playing length is
        // frames times 20 ms: 250 frames give 5000 ms and 300 give 6000 ms.
        File file = new File(context.getExternalFilesDir("sound_recorder"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("#!AMR\n".getBytes());
            for (int i = 0; i < frames; i++) {
                out.write(new byte[]{0x04, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
            }
        }
        return file;
    }

    /** 8 kHz 8-bit mono WAV, so one byte per 1/8 ms. */
    private File wav(String name, int ms) throws IOException {
        File file = new File(context.getExternalFilesDir("sound_recorder"), name);
        // The buffer is a 44-byte header plus ms * 8 data bytes. For 3000 ms that is 24000 data
        // bytes, so the file is 24044 bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + ms * 8).order(ByteOrder.LITTLE_ENDIAN);
        // These are the standard RIFF fields in little-endian order. RIFF size is 36 plus the data
        // size. The fmt chunk is 16 bytes: format 1 (PCM), one channel, 8000 samples and 8000
        // bytes per second, block align 1 and 8 bits. The data chunk follows, and its samples stay
        // zero from allocate.
        b.put("RIFF".getBytes()).putInt(36 + ms * 8).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(ms * 8);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    private void row(File file, String marks) {
        // The row is keyed by the file's path. Marks are written as name,ms; pairs, and the
        // storage-volume string is fixed.
        RecordEntity e = new RecordEntity();
        e.setPath(file.getPath());
        e.setMarkData(marks);
        e.setStorageVolume("0,10;1,14;2,8;");
        RecordStore.getInstance(context).insert(e);
    }

    private RecordEntity rowOf(String path) {
        // This scans every stored row. It returns null when no row has the path, which the delete
        // test asserts.
        for (RecordEntity e : RecordStore.getInstance(context).getAll()) {
            if (path.equals(e.getPath())) return e;
        }
        return null;
    }

    private PlaySoundRecordActivity open(File file) {
        return start(file).get();
    }

    private ActivityController<PlaySoundRecordActivity> start(File file) {
        AudioFile info = new AudioFile();
        info.name = file.getName();
        info.path = file.getPath();
        Intent intent = new Intent(context, PlaySoundRecordActivity.class).putExtra("fileInfo", info);
        // setup runs create, start and resume. The wait then holds until play_sound_view is
        // visible, so callers act on a loaded screen. open keeps only the activity, while start's
        // controller serves the lifecycle test.
        ActivityController<PlaySoundRecordActivity> controller = Robolectric.buildActivity(PlaySoundRecordActivity.class, intent).setup();
        waitFor(() -> controller.get().findViewById(R.id.play_sound_view).getVisibility() == View.VISIBLE);
        return controller;
    }

    private static void waitFor(BooleanSupplier done) {
        // Each of up to 500 rounds idles the main looper and sleeps 10 ms of real time so worker
        // threads can progress, about five seconds at most. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Clears the 300 ms click throttle (it reads the wall clock) and clicks. Idling is left to the
     * caller: while playing, each idle frame moves the clock on and runs the animator to its end.
     */
    private static void click(View view) throws Exception {
        // lastCallTime is static, hence the null receiver in setLong.
        Field last = ClickThrottle.class.getDeclaredField("lastCallTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        view.performClick();
    }

    private static void seek(Activity activity, int ms) {
        SeekBar bar = activity.findViewById(R.id.play_seek_bar);
        // This calls the bar's listener in the order a drag would: start tracking, a user change
        // to ms, then release.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        l.onProgressChanged(bar, ms, true);
        // The looper clock moves 1000 ms between the change and the release. Anything posted with
        // a delay in that span therefore runs before tracking stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        l.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int icon(Activity activity, int id) {
        // This returns the resource id the drawable was created from, for comparison with
        // R.drawable constants.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void menu(PlaySoundRecordActivity activity, int id) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Pressing the toolbar through click resets the throttle before the menu item runs by id.
        // idle then runs what the item posts.
        click(toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the overflow popup by its place in menu_play_record_more. */
    private static void moreMenu(PlaySoundRecordActivity activity, int position) throws Exception {
        menu(activity, R.id.ml_menu_more);
        // The overflow's content is a ListView. Tests pick position 1 to rename and 3 to share.
        ListView list = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        click(list);
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enterName(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(name);
        dialog.findViewById(R.id.dialog_edit_name_tv_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithTitleDurationAndStoredMarks() throws Exception {
        // 250 frames make 5000 ms, so the total label and the seek bar's max both read 5000. The
        // stored mark enables the mark-list button.
        File file = amr("memo.amr", 250);
        row(file, "Intro,1000;");
        PlaySoundRecordActivity activity = open(file);
        assertEquals("memo.amr", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(TimeFormat.format(5000), text(activity, R.id.tv_total_time));
        assertEquals(5000, ((SeekBar) activity.findViewById(R.id.play_seek_bar)).getMax());
        assertTrue(activity.findViewById(R.id.iv_mark_list).isEnabled());
    }

    @Test
    public void playPausesAndHoldsAudioFocusWhilePlaying() throws Exception {
        PlaySoundRecordActivity activity = open(amr("memo.amr", 250));
        // The first press shows ic_home_record_play and requests audio focus. The second press
        // shows ic_home_record_pause and abandons focus.
        click(activity.findViewById(R.id.iv_play));
        assertEquals(R.drawable.ic_home_record_play, icon(activity, R.id.iv_play));
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(am).getLastAudioFocusRequest());
        click(activity.findViewById(R.id.iv_play));
        assertEquals(R.drawable.ic_home_record_pause, icon(activity, R.id.iv_play));
        assertNotNull(shadowOf(am).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void seekBarMovesThePlayPosition() throws Exception {
        PlaySoundRecordActivity activity = open(amr("memo.amr", 250));
        seek(activity, 2500);
        assertEquals(TimeFormat.format(2500), text(activity, R.id.tv_play_time));
    }

    @Test
    public void speedPopupSetsTheChosenSpeed() throws Exception {
        PlaySoundRecordActivity activity = open(amr("memo.amr", 250));
        click(activity.findViewById(R.id.iv_play_speed));
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.tv_speed_1_5x).performClick();
        assertFalse(popup.isShowing());
        assertEquals(R.drawable.ic_home_1_5x, icon(activity, R.id.iv_play_speed));
    }

    @Test
    public void twoTimesSpeedChosenWhilePlayingEndsInHalfTheTime() throws Exception {
        // 300 frames make 6000 ms, so at 2x playback ends after 3000 ms. At 2900 ms the playing
        // icon still shows, and 200 ms later it has switched.
        PlaySoundRecordActivity activity = open(amr("memo.amr", 300));
        ShadowChoreographer.setPaused(true);
        click(activity.findViewById(R.id.iv_play));
        click(activity.findViewById(R.id.iv_play_speed));
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_speed_2x).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(R.drawable.ic_home_record_play, icon(activity, R.id.iv_play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ShadowChoreographer.setPaused(false);
        assertEquals(R.drawable.ic_home_record_pause, icon(activity, R.id.iv_play));
    }

    @Test
    public void backClosesTheVolumePopupAfterTheSpeedPopupWasUsed() throws Exception {
        PlaySoundRecordActivity activity = open(amr("memo.amr", 250));
        click(activity.findViewById(R.id.iv_play_speed));
        // The speed popup is shown and closed first. Back must then dismiss the volume popup and
        // leave the activity running.
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_speed_1_5x).performClick();
        click(activity.findViewById(R.id.iv_play_volume));
        PopupWindow volume = shadowOf(activity.getApplication()).getLatestPopupWindow();
        activity.onBackPressed();
        assertFalse(volume.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void addedMarkIsSavedToTheRow() throws Exception {
        File file = amr("memo.amr", 250);
        row(file, "Intro,1000;");
        PlaySoundRecordActivity activity = open(file);
        // The mark goes at 3000 ms, after Intro. The worker writes the row off the main thread,
        // hence the wait on the stored text.
        seek(activity, 3000);
        click(activity.findViewById(R.id.iv_mark));
        waitFor(() -> rowOf(file.getPath()).getMarkData().contains("Mark_1"));
        assertEquals("Intro,1000;Mark_1,3000;", rowOf(file.getPath()).getMarkData());
        // The button is refreshed by a post that the worker makes after the write.
        waitFor(() -> !activity.findViewById(R.id.iv_mark).isEnabled());
    }

    @Test
    public void markListRenamesAndDeletesMarks() throws Exception {
        File file = amr("memo.amr", 250);
        row(file, "Intro,1000;Outro,4000;");
        PlaySoundRecordActivity activity = open(file);
        click(activity.findViewById(R.id.iv_mark_list));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog list = ShadowDialog.getLatestDialog();
        RecyclerView rv = list.findViewById(R.id.rv_mark_list);
        // Row 0 is Intro at 1000 ms. Renaming it changes only the name in the stored string, and
        // the list stays open.
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_mark_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        enterName("Start");
        assertEquals("Start,1000;Outro,4000;", rowOf(file.getPath()).getMarkData());
        assertTrue(list.isShowing());
        // Deleting the second row removes its name,ms; pair at once.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_mark_delete).performClick();
        assertEquals("Start,1000;", rowOf(file.getPath()).getMarkData());
    }

    @Test
    public void deleteWithBinMovesTheFileAndDropsTheRow() throws Exception {
        File file = amr("memo.amr", 250);
        row(file, "Intro,1000;");
        PlaySoundRecordActivity activity = open(file);
        // Confirming delete moves the file into recycleBinDir, removes its row, finishes the
        // screen and sets RESULT_OK.
        menu(activity, R.id.ml_menu_delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_delete_tv_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertTrue(new File(RecorderManager.recycleBinDir, "memo.amr").exists());
        assertNull(rowOf(file.getPath()));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void renameOfWavKeepsItsBaseNameAndMarks() throws Exception {
        File file = wav("memo.wav", 3000);
        row(file, "Intro,1000;");
        PlaySoundRecordActivity activity = open(file);
        // The rename dialog is prefilled without .wav and the extension comes back on save. The
        // title follows the new name, and the marks move to the row under the new path.
        moreMenu(activity, 1);
        assertEquals("memo", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input)).getText().toString());
        enterName("Renamed");
        File renamed = new File(file.getParent(), "Renamed.wav");
        assertTrue(renamed.exists());
        assertEquals("Renamed.wav", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Intro,1000;", rowOf(renamed.getPath()).getMarkData());
    }

    @Test
    public void playAfterSeekingToTheEndRestartsWhenDurationIsNotWholeTensOfMs() throws Exception {
        PlaySoundRecordActivity activity = open(wav("odd.wav", 3005));
        // 3005 ms is not whole tens of ms, and the seek puts the position exactly at the end. 200
        // ms after the press the playing icon still shows, so playback did not stop on the spot.
        seek(activity, 3005);
        // Frames follow the clock here, so 200 ms of playback is not run through to its end.
        ShadowChoreographer.setPaused(true);
        click(activity.findViewById(R.id.iv_play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ShadowChoreographer.setPaused(false);
        assertEquals(R.drawable.ic_home_record_play, icon(activity, R.id.iv_play));
    }

    @Test
    public void firstMarkOnAFileWithoutRowInsertsOneAfterAFailedDecode() throws Exception {
        File file = amr("new.amr", 250);
        PlaySoundRecordActivity activity = open(file);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // new.amr has no row. The first mark, at position 0, makes the activity insert one holding
        // just Mark_1,0;.
        click(activity.findViewById(R.id.iv_mark));
        waitFor(() -> rowOf(file.getPath()) != null);
        assertEquals("Mark_1,0;", rowOf(file.getPath()).getMarkData());
    }

    @Test
    public void audioFocusLossPausesPlayback() throws Exception {
        PlaySoundRecordActivity activity = open(amr("memo.amr", 250));
        click(activity.findViewById(R.id.iv_play));
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The last focus request's listener is called directly with a permanent loss, and playback
        // must pause.
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(R.drawable.ic_home_record_pause, icon(activity, R.id.iv_play));
    }

    @Test
    public void destroyWithoutFinishingReleasesThePlayer() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<PlaySoundRecordActivity> controller = start(amr("memo.amr", 250));
        click(controller.get().findViewById(R.id.iv_play));
        // As on rotation: the screen is destroyed without finishing.
        controller.pause().stop().destroy();
        // Exactly one player was created, and destroy alone brought it to END.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void waveformAndMarkViewsAreMeasuredAtTheirLaidOutHeight() throws Exception {
        PlaySoundRecordActivity activity = open(amr("memo.amr", 250));
        int height = activity.getResources().getDimensionPixelSize(R.dimen.dp_245);
        for (int id : new int[]{R.id.play_sound_view, R.id.play_record_mark_view}) {
            View view = activity.findViewById(id);
            assertEquals(height, view.getHeight());
            // getMeasuredHeightAndState also differs from the height if a state flag, such as
            // too-small, is set.
            assertEquals(height, view.getMeasuredHeightAndState());
        }
    }

    @Test
    public void playOfARemovedRecordingReleasesThePlayerThatFailedToPrepare() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        File file = amr("memo.amr", 250);
        PlaySoundRecordActivity activity = open(file);
        // The file is deleted after loading, so preparing on play fails. The one player that was
        // created must still end released.
        assertTrue(file.delete());
        click(activity.findViewById(R.id.iv_play));
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void shareThatNoAppTakesShowsTheFailToast() throws Exception {
        PlaySoundRecordActivity activity = open(amr("memo.amr", 250));
        // With activity checks on, starting an intent that nothing resolves throws. Share at
        // position 3 therefore shows the fail toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        moreMenu(activity, 3);
        assertEquals(activity.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void flingToTheEndIsSeenOnceItStopsSoPlayStartsOver() throws Exception {
        PlaySoundRecordActivity activity = open(amr("memo.amr", 250));
        MyHorizontalScrollView scrollView = activity.findViewById(R.id.sv_sound_spectrum);
        ShadowChoreographer.setPaused(true);
        // No view is drawn here, so each frame moves the fling on, as a device's draw does.
        boolean[] drawing = {true};
        // This callback reposts itself and calls computeScroll every frame until drawing[0] is
        // cleared. The flag is an array so the anonymous class can see the test change it.
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                scrollView.computeScroll();
                if (drawing[0]) {
                    Choreographer.getInstance().postFrameCallback(this);
                }
            }
        });
        // A quick swipe to the left: 200 px in 40 ms, then the finger lifts.
        long down = SystemClock.uptimeMillis();
        // The events land at 0, 10, 20, 30 and 40 ms: down at x 300, moves to 280, 240 and 180,
        // and up at 100.
        int[] xs = {300, 280, 240, 180, 100};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            scrollView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action, xs[i], 100, 0));
        }
        // 400 steps of 5 ms run two seconds of looper time frame by frame, so the fling can
        // settle.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        drawing[0] = false;
        // Once the fling stops at the end, the elapsed label reads 5000 ms. Play must then start
        // over, so 200 ms later the playing icon shows.
        assertEquals(TimeFormat.format(5000), text(activity, R.id.tv_play_time));
        click(activity.findViewById(R.id.iv_play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ShadowChoreographer.setPaused(false);
        assertEquals(R.drawable.ic_home_record_play, icon(activity, R.id.iv_play));
    }
}
