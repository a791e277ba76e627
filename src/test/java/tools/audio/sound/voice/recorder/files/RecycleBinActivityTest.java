/*
 * Tests the recycle-bin screen under Robolectric with real files on disk. Each test puts WAV files
 * into the bin folder, opens RecycleBinActivity, and then works the per-row sheet, the selection
 * bar or back. It then checks the list, both folders, toasts and the result code. The @Before hook
 * empties both folders, and open tears down any earlier activity, so the @After hook always closes
 * the last one.
 */
package tools.audio.sound.voice.recorder.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tools.audio.sound.voice.recorder.files.AudioFixtures.waitUntil;
import static tools.audio.sound.voice.recorder.files.AudioFixtures.wav;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import cn.fenvaro.soundrecorder.activity.RecycleBinActivity;
import cn.fenvaro.soundrecorder.recordermanger.RecorderManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tools.audio.sound.voice.recorder.R;

@RunWith(RobolectricTestRunner.class)
public class RecycleBinActivityTest {
    /**
     * Both paths come from RecorderManager's static fields, so the test writes to and checks the
     * same directories the activity reads.
     */
    private final String bin = RecorderManager.recycleBinDir;
    private final String recordings = RecorderManager.soundRecorderDir;
    private ActivityController<RecycleBinActivity> controller;
    private RecycleBinActivity activity;
    private ListView list;

    @Before
    public void cleanFolders() {
        AudioFixtures.emptyRecorderFolders();
    }

    @After
    public void close() {
        // This needs controller to be set, and every test sets it by calling open.
        controller.pause().stop().destroy();
    }

    /**
     * The list is filled after setup returns, so this waits until the adapter holds expectedCount
     * rows. A second call closes the first activity first, so only one activity is live.
     */
    private void open(int expectedCount) throws Exception {
        if (controller != null) close();
        controller = Robolectric.buildActivity(RecycleBinActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.file_path_list);
        waitUntil(() -> list.getAdapter().getCount() == expectedCount);
    }

    private View row(int position) {
        // ListView builds no child views until it has been laid out, so this measures it at
        // exactly 1080 by 1920 and lays it out. getChildAt matches the adapter position only while
        // the list sits at the top, which holds for these one- and two-row lists.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    private void selectRows(int... positions) {
        // iv_check is pressed before the item clicks. The other tests then act on the resulting
        // selection through the bar's delete and restore buttons, and back ends it.
        activity.findViewById(R.id.iv_check).performClick();
        for (int position : positions) {
            list.performItemClick(row(position), position, position);
        }
    }

    @Test
    public void listsBinnedFilesOrShowsTheEmptyView() throws Exception {
        wav(bin, "a.wav", 300);
        wav(bin, "b.wav", 600);
        open(2);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_no_recorder_file).getVisibility());

        // After the files are deleted, open(0) builds a fresh activity over the empty folder. The
        // empty view can turn visible after the count reaches zero, so it gets its own wait.
        new File(bin, "a.wav").delete();
        new File(bin, "b.wav").delete();
        open(0);
        waitUntil(() -> activity.findViewById(R.id.ll_no_recorder_file).getVisibility() == View.VISIBLE);
    }

    @Test
    public void sheetRestoreMovesTheFileBackToRecordings() throws Exception {
        wav(bin, "a.wav", 300);
        open(1);
        row(0).findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_restore).performClick();

        // The row leaves the list once the move is done. The file must then be in recordings and
        // gone from the bin, with the success toast shown and RESULT_OK set.
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertTrue(new File(recordings, "a.wav").exists());
        assertFalse(new File(bin, "a.wav").exists());
        assertEquals(activity.getString(R.string.recovery_succeeded), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void selectionDeleteRemovesFilesForGood() throws Exception {
        wav(bin, "a.wav", 300);
        wav(bin, "b.wav", 300);
        open(2);
        selectRows(0, 1);
        activity.findViewById(R.id.recycle_bin_iv_delete).performClick();
        // The dialog is reached through the root of its dialog_delete_ll_move view. That move
        // option is hidden in the bin, so confirming removes the files and both folders end empty.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_ll_move).getRootView();
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_delete_ll_move).getVisibility());
        dialog.findViewById(R.id.dialog_delete_tv_delete).performClick();

        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, new File(bin).list().length);
        assertEquals(0, new File(recordings).list().length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_no_recorder_file).getVisibility());
    }

    @Test
    public void restoreKeepsAnExistingRecordingOfTheSameName() throws Exception {
        // A recording of the same name already exists. The binned copy is longer (600 against
        // 300), so the two can be told apart by size. The kept file must be unchanged, and the
        // restored copy must land as a_1.wav.
        File kept = wav(recordings, "a.wav", 300);
        long keptLength = kept.length();
        long binnedLength = wav(bin, "a.wav", 600).length();
        open(1);
        selectRows(0);
        activity.findViewById(R.id.recycle_bin_iv_restore).performClick();

        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(keptLength, kept.length());
        assertEquals(binnedLength, new File(recordings, "a_1.wav").length());
    }

    @Test
    public void backLeavesSelectionFirstThenTheScreen() throws Exception {
        wav(bin, "a.wav", 300);
        open(1);
        selectRows(0);
        // The first back only ends selection: the operation bar hides and the activity stays. The
        // second back finishes the screen.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.recycle_bin_ll_operation_bar).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
