/*
 * Builds SettingActivity, clicks a settings row, chooses an option in the dialog it opens and
 * confirms, then checks the stored SharedPreferences and the row's summary text. The night mode is
 * set to YES before and after every test because AppCompatDelegate's default is process-wide and
 * the theme choice changes it. Restart checks destroy the controller and build a fresh activity
 * that reads from the saved preferences.
 */
package tools.audio.sound.voice.recorder.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import cn.fenvaro.soundrecorder.activity.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tools.audio.sound.voice.recorder.R;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private ActivityController<SettingActivity> controller;

    @Before
    public void setUp() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }

    @After
    public void tearDown() {
        // The restart test already destroys the first activity itself, so teardown skips one that
        // is destroyed.
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }

    private SettingActivity start() {
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        return controller.get();
    }

    /**
     * Opens the row's dialog, clicks option unless it is 0 (then the dialog's preset choice is
     * confirmed), clicks ok and returns the dialog.
     */
    private Dialog pick(SettingActivity activity, int row, int option, int ok) {
        activity.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (option != 0) dialog.findViewById(option).performClick();
        dialog.findViewById(ok).performClick();
        // Runs work the click handlers posted, so preferences and summaries are updated before the
        // caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private String text(SettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs(SettingActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void choicesAreStoredAndKeptAfterRestart() {
        SettingActivity activity = start();
        pick(activity, R.id.setting_ll_format, R.id.rb_mp3, R.id.tv_ok);
        pick(activity, R.id.setting_ll_audio_track, R.id.rb_stereo, R.id.tv_ok);
        pick(activity, R.id.setting_ll_sampling_rate, R.id.rb_48khz, R.id.tv_ok);
        SharedPreferences prefs = prefs(activity);
        // mp3 is stored as "audio/mp3", stereo as 2, 48 kHz as 3, and choosing that rate also sets
        // the quality preference to 1, which the restarted screen shows as middle quality.
        assertEquals("audio/mp3", prefs.getString("pref_key_record_type", null));
        assertEquals(2, prefs.getInt("audio_track", 0));
        assertEquals(3, prefs.getInt("pref_key_sample_rate_quality", 0));
        assertEquals(1, prefs.getInt("pref_key_use_high_quality", 0));
        assertEquals("mp3", text(activity, R.id.setting_tv_format_des));

        controller.pause().stop().destroy();
        // The second activity gets its texts only from stored preferences, so these checks prove
        // the choices persisted.
        SettingActivity again = start();
        assertEquals("mp3", text(again, R.id.setting_tv_format_des));
        assertEquals(again.getString(R.string.stereo), text(again, R.id.setting_tv_audio_track_des));
        assertEquals("48 kHz", text(again, R.id.setting_tv_sampling_rate_des));
        assertEquals(again.getString(R.string.recording_quality_mid), text(again, R.id.setting_tv_quality_des));
    }

    @Test
    public void highQualityRaisesTheSamplingRate() {
        SettingActivity activity = start();
        pick(activity, R.id.setting_ll_quality, R.id.rb_high, R.id.tv_ok);
        // Choosing high stores quality 2 and also raises the rate preference to 4, shown as "64
        // kHz".
        assertEquals(2, prefs(activity).getInt("pref_key_use_high_quality", 0));
        assertEquals(4, prefs(activity).getInt("pref_key_sample_rate_quality", 0));
        assertEquals("64 kHz", text(activity, R.id.setting_tv_sampling_rate_des));
    }

    @Test
    public void filenamePrefixIsTrimmedAndCannotBeEmpty() {
        SettingActivity activity = start();
        activity.findViewById(R.id.setting_ll_filename_prefix).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.et_name);
        // A name of only spaces must leave the save button disabled.
        name.setText("  ");
        assertFalse(dialog.findViewById(R.id.tv_save).isEnabled());
        // Surrounding spaces are trimmed before the name is stored and shown.
        name.setText(" Lecture ");
        dialog.findViewById(R.id.tv_save).performClick();
        assertEquals("Lecture", prefs(activity).getString("filename_prefix", null));
        assertEquals("Lecture", text(activity, R.id.setting_tv_filename_prefix_des));
    }

    @Test
    public void lightThemeIsAppliedAtOnce() {
        SettingActivity activity = start();
        pick(activity, R.id.setting_ll_theme, R.id.mode_rb_light, R.id.tv_ok);
        // The theme is stored as 2 and the night mode switches to NO at once, without a restart.
        assertEquals(2, prefs(activity).getInt("theme", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void showsTheRecordingsFolderAndBackFinishes() {
        SettingActivity activity = start();
        // The shown location is the app's external "sound_recorder" files folder with a trailing
        // slash.
        assertEquals(activity.getExternalFilesDir("sound_recorder") + "/", text(activity, R.id.tv_storage_location));
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
