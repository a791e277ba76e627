/*
 * Runs the recording screen of the app, moving between idle, recording and paused layouts and
 * sending each user action to the recorder held by the hosting MainActivity's recorderService. The
 * record button reads RecorderService.recordState, checks microphone and storage permission, and
 * then starts, pauses or resumes the recorder. The save and delete buttons pause first and then
 * open a dialog that ends in finishRecording, which either keeps or discards the file and resets
 * the screen. Progress reaches updateProgress through onRecordingProgress on the UI thread, and a
 * registered UiChangeReceiver lets broadcasts carrying an "is_change_ui" code switch the screen
 * too. setup needs the views bound first, and onDestroy undoes what setup registered.
 */
package cn.fenvaro.soundrecorder.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.dialog.SaveRecordDialog;
import cn.fenvaro.soundrecorder.recordermanger.RecorderManager;
import cn.fenvaro.soundrecorder.recordermanger.RecorderService;
import cn.fenvaro.soundrecorder.view.SoundSpectrumView;

import com.fenvaro.promotion.ads.helper.AdsHelper;

import java.util.ArrayList;
import java.util.List;

import entity.MarkEntity;

import app.util.AudioDurationReader;
import app.util.ClickThrottle;
import app.util.PermissionConstants;
import app.util.SettingsIntents;
import app.util.TextFormatter;
import app.util.TimeFormat;

import tools.audio.sound.voice.recorder.R;

/**
 * Receives clicks for the mark, delete, record and save buttons and answers the activity's
 * back-press query; startRecorder shows error 2 while activity.recorderService is null.
 */
public class SoundRecorderFragment extends Fragment implements View.OnClickListener, MainActivity.BackPressHandler {

    private Context context;
    private MainActivity activity;
    private TextView timeText;
    private TextView tipText;
    private UiChangeReceiver uiReceiver;
    private SharedPreferences prefs;

    private TextView qualityText;
    private String filenamePrefix;
    private AlertDialog deleteDialog;
    private String fileExtension;
    private int quality;
    private ImageView saveButton;
    private ImageView recordButton;
    private ImageView markButton;
    private ImageView deleteButton;
    /**
     * Latest elapsed time from updateProgress, cast to int; the mark button stamps each new mark
     * with it.
     */
    private int recordTime;
    /**
     * Time of the most recent mark; updateProgress compares recordTime with it to decide when
     * marking is allowed again.
     */
    private int lastMarkTime;
    /**
     * Numbers mark names, so the third mark of a recording ends in "_3"; showIdleState resets it
     * to 0.
     */
    private int markCount = 0;
    /**
     * Static, so one list is shared by every instance of this fragment; each new mark rewrites the
     * whole list into preferences, and showIdleState clears it.
     */
    private static final List<MarkEntity> marks = new ArrayList<>();
    private ConstraintLayout spectrumLayout;
    private SoundSpectrumView spectrumView;
    private BroadcastReceiver receiver = null;
    private View rootView;
    private TextView pauseText;
    /**
     * Lets syncUiWithService restore the layout only once per fragment instance.
     */
    private boolean pendingSetup = true;
    /**
     * Set by showIdleState and cleared by showRecordingState; while it is true, updateProgress
     * drops incoming samples.
     */
    private boolean isIdle = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment adds the returned view to the container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_record, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must be bound before setup, which sets click listeners on the buttons and lets
        // syncUiWithService change their visibility.
        bindViews();
        setup();
    }

    private void bindViews() {
        timeText = rootView.findViewById(R.id.tv_record_time);
        tipText = rootView.findViewById(R.id.tv_record_tip);
        qualityText = rootView.findViewById(R.id.tv_record_quality);
        pauseText = rootView.findViewById(R.id.tv_record_pause);
        spectrumLayout = rootView.findViewById(R.id.cl_sound_spectrum_layout);
        spectrumView = rootView.findViewById(R.id.sound_spectrum_view);
        markButton = rootView.findViewById(R.id.iv_mark);
        deleteButton = rootView.findViewById(R.id.iv_delete);
        recordButton = rootView.findViewById(R.id.iv_record);
        saveButton = rootView.findViewById(R.id.iv_save);
    }

    private void setup() {
        // If the fragment is not attached, setup returns before registering the receiver or the
        // click listeners.
        if (getContext() == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        // Assumes the host is MainActivity; the cast fails for any other activity.
        activity = (MainActivity) getActivity();
        context = getContext();
        loadPreferences();

        // Makes the volume keys change the music stream while this screen is showing.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        uiReceiver = new UiChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.soundrecorder.broadcast_three");
        // Registered here and unregistered in onDestroy, so each setup pairs with one onDestroy.
        activity.registerReceiver(uiReceiver, intentFilter);

        markButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Runs last because showRecordingState reads quality from loadPreferences and every state
        // method needs the bound views.
        syncUiWithService();
    }

    private void loadPreferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The prefix starts the default name offered in the save dialog, "MyRec" when the setting
        // is unset.
        filenamePrefix = prefs.getString("filename_prefix", "MyRec");
        // Defaults to 1, which showRecordingState shows as the middle quality label.
        quality = prefs.getInt("pref_key_use_high_quality", 1);
        // The extension decides which arguments startRecorder passes to the recorder.
        fileExtension = AudioDurationReader.getSuffixName(context);
    }

    // Restores the UI from the service's record state the first time the fragment is set up
    private void syncUiWithService() {
        if (pendingSetup) {
            if (RecorderService.recordState == 1) {
                showRecordingState();
            } else if (RecorderService.recordState == 2) {
                showPausedState();
                // showPausedState does not touch timeText, so the timer is set from
                // RecorderManager.elapsedTime here.
                showTime(RecorderManager.elapsedTime);
            } else if (RecorderService.recordState == 3) {
                showPausedState();
                showDeleteDialog();
                showTime(RecorderManager.elapsedTime);
            } else {
                showIdleState();
            }
            // Cleared so that any later call does nothing.
            pendingSetup = false;
        }
    }

    /**
     * May be called off the main thread, so the update is posted to the UI thread; before setup
     * has set activity, the sample is dropped.
     */
    public void onRecordingProgress(long recordingElapsedTime, int amplitude) {
        if (activity != null) {
            activity.runOnUiThread(() -> updateProgress(recordingElapsedTime, amplitude));
        }
    }

    private void updateProgress(long elapsedTime, int amplitude) {
        // Samples that arrive after the screen has gone idle neither redraw the spectrum nor
        // re-enable the mark button.
        if (isIdle) {
            return;
        }
        recordTime = (int) elapsedTime;
        // Re-enable marking once more than a second has passed since the last mark
        if (!markButton.isEnabled() && recordTime - lastMarkTime > 1000) {
            // With a mark at 5000, a sample at 6001 gives 1001 and re-enables the button, while a
            // sample at 6000 gives exactly 1000 and leaves it disabled.
            setMarkEnabled(true);
        }
        if (spectrumView != null) {
            // spectrumView is null after onDestroy, so late samples are ignored.
            spectrumView.addSample(amplitude, elapsedTime);
        }
    }

    /**
     * Prepares the file for the current extension, then shows the recording layout before starting
     * the recorder; if the service is missing, startRecorder calls showError, which puts the
     * screen back to idle.
     */
    public void startRecording() {
        AudioDurationReader.prepareRecordFile(fileExtension);
        showRecordingState();
        startRecorder();
    }

    /**
     * Code 1 picks the storage-access message, codes 2 and 3 pick the internal-error message, and
     * any other code shows no dialog.
     */
    public void showError(int error) {
        Resources res;
        String message = null;
        switch (error) {
            case 1:
                try {
                    res = context.getResources();
                    message = res.getString(R.string.error_sdcard_access);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
            case 2:
            case 3:
                try {
                    res = context.getResources();
                    message = res.getString(R.string.error_app_internal);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
        }
        if (message != null) {
            try {
                // resolvedTheme 2 picks the light dialog style; every other value picks the night
                // style.
                new AlertDialog.Builder(activity, activity.resolvedTheme == 2 ? R.style.LightDialog : R.style.NightDialog)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .setCancelable(false)
                        .create()
                        .show();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // Reached for every code, so even an unknown code resets the screen to idle.
        showIdleState();
    }

    /**
     * Formats the elapsed value through TextFormatter as hours, minutes and seconds; any Exception
     * or OutOfMemoryError is printed and the old text stays.
     */
    public void showTime(long elapsedTime) {
        try {
            if (timeText != null) {
                timeText.setText(TextFormatter.formatHoursMinutesSeconds(elapsedTime));
            }
        } catch (OutOfMemoryError | Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * The layout changes even when no service is bound, in which case the recorder is not told to
     * pause.
     */
    public void pauseRecording() {
        showPausedState();
        if (activity.recorderService != null) {
            activity.recorderService.getRecorder().pauseRecording(true);
        }
    }

    /**
     * Resuming goes through startRecorder, so the recorder receives the same startRecording call
     * as a fresh start with the current extension.
     */
    public void resumeRecording() {
        showRecordingState();
        startRecorder();
    }

    /**
     * Each visibility is written only when it differs from the target, and the mark state is reset
     * so the next recording numbers its marks from 1.
     */
    public void showIdleState() {
        if (!isIdle) {
            isIdle = true;
        }
        // Shows the menu layouts that showRecordingState hid; the theme layout is used whenever
        // the setting layout is non-null.
        if (activity.getSettingMenuLayout() != null) {
            activity.getSettingMenuLayout().setVisibility(View.VISIBLE);
            activity.getThemeMenuLayout().setVisibility(View.VISIBLE);
        }
        if (pauseText.getVisibility() == View.VISIBLE) {
            pauseText.setVisibility(View.GONE);
        }
        if (qualityText.getVisibility() == View.VISIBLE) {
            qualityText.setVisibility(View.GONE);
        }
        if (tipText.getVisibility() == View.GONE) {
            tipText.setVisibility(View.VISIBLE);
        }
        if (spectrumLayout.getVisibility() == View.VISIBLE) {
            spectrumLayout.setVisibility(View.GONE);
        }
        if (deleteButton.getVisibility() == View.VISIBLE) {
            deleteButton.setVisibility(View.GONE);
        }
        if (markButton.getVisibility() == View.VISIBLE) {
            markButton.setVisibility(View.GONE);
        }
        if (saveButton.getVisibility() == View.VISIBLE) {
            saveButton.setVisibility(View.GONE);
        }
        timeText.setTextColor(getResources().getColor(R.color.record_time_idle_text_color));
        timeText.setText("00:00:00");
        recordButton.setImageResource(R.drawable.ic_home_record);
        spectrumView.clearMarks();
        recordTime = 0;
        lastMarkTime = 0;
        markCount = 0;
        if (!marks.isEmpty()) {
            marks.clear();
        }
    }

    /**
     * Leaves isIdle as it is, hides the mark button and quality label, shows delete and pause
     * text, and sets the record icon back so the next tap resumes.
     */
    public void showPausedState() {
        if (markButton.getVisibility() == View.VISIBLE) {
            markButton.setVisibility(View.GONE);
        }
        if (qualityText.getVisibility() == View.VISIBLE) {
            qualityText.setVisibility(View.GONE);
        }
        if (deleteButton.getVisibility() == View.GONE) {
            deleteButton.setVisibility(View.VISIBLE);
        }
        if (tipText.getVisibility() == View.VISIBLE) {
            tipText.setVisibility(View.GONE);
        }
        if (pauseText.getVisibility() == View.GONE) {
            pauseText.setVisibility(View.VISIBLE);
        }
        if (saveButton.getVisibility() == View.GONE) {
            saveButton.setVisibility(View.VISIBLE);
        }
        if (spectrumLayout.getVisibility() == View.GONE) {
            spectrumLayout.setVisibility(View.VISIBLE);
        }
        // The save button gets its pressed icon in this state, while showRecordingState gives it
        // the plain one.
        recordButton.setImageResource(R.drawable.ic_home_record);
        saveButton.setImageResource(R.drawable.ic_home_save_press);
    }

    /**
     * Clears isIdle so updateProgress accepts samples again; a runtime error part way through is
     * printed, which can leave some views in the recording layout and others not.
     */
    public void showRecordingState() {
        if (isIdle) {
            isIdle = false;
        }
        try {
            if (deleteButton.getVisibility() == View.VISIBLE) {
                deleteButton.setVisibility(View.GONE);
            }
            if (tipText.getVisibility() == View.VISIBLE) {
                tipText.setVisibility(View.GONE);
            }
            if (pauseText.getVisibility() == View.VISIBLE) {
                pauseText.setVisibility(View.GONE);
            }
            if (qualityText.getVisibility() == View.GONE) {
                qualityText.setVisibility(View.VISIBLE);
            }
            if (markButton.getVisibility() == View.GONE) {
                markButton.setVisibility(View.VISIBLE);
            }
            if (saveButton.getVisibility() == View.GONE) {
                saveButton.setVisibility(View.VISIBLE);
            }
            if (spectrumLayout.getVisibility() == View.GONE) {
                spectrumLayout.setVisibility(View.VISIBLE);
            }
            recordButton.setImageResource(R.drawable.ic_home_record_play01);
            saveButton.setImageResource(R.drawable.ic_home_save);
            // Quality 2 shows the high label, 1 the middle one, and any other value the low one.
            if (quality == 2) {
                qualityText.setText(getString(R.string.recording_quality_high));
            } else if (quality == 1) {
                qualityText.setText(getString(R.string.recording_quality_mid));
            } else {
                qualityText.setText(getString(R.string.recording_quality_low));
            }
            timeText.setTextColor(getResources().getColor(R.color.text_color));
            // The setting and theme menus stay hidden until showIdleState shows them again.
            if (activity.getSettingMenuLayout() != null) {
                activity.getSettingMenuLayout().setVisibility(View.GONE);
                activity.getThemeMenuLayout().setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * save true with a path keeps the recording, while save false with null discards it; if
     * stopping throws, the method returns and the screen keeps its current layout.
     */
    public void finishRecording(boolean save, String fileName) {
        try {
            activity.recorderService.getRecorder().stopRecording(save, fileName);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        showIdleState();
    }

    @Override
    public boolean handleBackPress() {
        if (RecorderService.recordState == 1
                || RecorderService.recordState == 2) {
            activity.moveToBackground();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the setting menu is made visible again; the theme menu is left as it is.
        if (activity.getSettingMenuLayout() != null) {
            activity.getSettingMenuLayout().setVisibility(View.VISIBLE);
        }
        if (deleteDialog != null) {
            if (deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
            deleteDialog = null;
        }
        // Clears the output path, stops the foreground service and drops the reference, so later
        // calls in this class see no service.
        if (activity.recorderService != null) {
            activity.recorderService.getRecorder().setOutputPath(null);
            activity.recorderService.stopForegroundService(true);
            activity.recorderService = null;
        }
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            receiver = null;
        }
        // Clears the marks drawn on the view and drops it, which makes later updateProgress calls
        // skip the spectrum.
        if (spectrumView != null) {
            spectrumView.clearMarks();
            spectrumView = null;
        }
        if (uiReceiver != null) {
            activity.unregisterReceiver(uiReceiver);
            uiReceiver = null;
        }
    }

    @Override
    public void onClick(View view) {
        // A tap that comes too soon after the previous one is ignored.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.iv_mark:
                // The button stays disabled until updateProgress sees more than 1000 past this
                // mark.
                spectrumView.setMark(recordTime);
                setMarkEnabled(false);
                lastMarkTime = recordTime;
                markCount++;
                MarkEntity markEntity = new MarkEntity();
                // The name is the mark string, an underscore and the running count, so the second
                // mark ends in "_2".
                markEntity.setName(context.getString(R.string.mark) + "_" + markCount);
                markEntity.setTime(lastMarkTime);
                marks.add(markEntity);
                // Marks are stored as "name,time;" entries
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < marks.size(); i++) {
                    MarkEntity entity = marks.get(i);
                    builder.append(entity.getName());
                    builder.append(",");
                    builder.append(entity.getTime());
                    builder.append(";");
                }
                // The whole list is rewritten on every mark, so with marks at 3000 and 7500 the
                // value is "<name1>,3000;<name2>,7500;".
                prefs.edit().putString("mark_information", builder.toString()).apply();
                break;
            case R.id.iv_delete:
                // Pauses before asking; the answer is handled by confirmDelete or cancelDelete.
                pauseRecording();
                showDeleteDialog();
                if (activity.recorderService != null) {
                    activity.recorderService.getRecorder().notifyServiceResume(context);
                }
                break;

            case R.id.iv_record:
                // State 0 starts, 1 pauses and 2 resumes; any other state ignores the tap. The
                // storage check runs only once the mic check passes, and when either asks for
                // permission the tap does nothing, so the user has to tap again.
                if (RecorderService.recordState == 0) {
                    if (checkMicPermission() && checkStoragePermission()) {
                        startRecording();
                    }
                } else if (RecorderService.recordState == 1) {
                    pauseRecording();
                } else if (RecorderService.recordState == 2) {
                    if (checkMicPermission() && checkStoragePermission()) {
                        resumeRecording();
                    }
                }
                break;

            case R.id.iv_save:
                // The recorder is paused while the user picks a name in the save dialog.
                pauseRecording();
                showSaveDialog();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For code 101, the first denied entry shows the dialog and returns; each granted entry
        // before it triggers a storage check.
        if (101 == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // The message is the microphone-permission text with the app name put into it.
                    String deniedMessage = String.format(getString(R.string.microphone_permission), getString(R.string.app_name));
                    androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(context);
                    alertDialog.setTitle(getString(R.string.tip));
                    alertDialog.setIcon(R.mipmap.ic_launcher);
                    alertDialog.setMessage(deniedMessage);
                    final int index = i;
                    alertDialog.setPositiveButton(getString(R.string.ok), (dialogInterface, which)
                            -> handleMicRationale(permissions, index, dialogInterface, which));
                    alertDialog.setNegativeButton(getString(R.string.cancel),
                            (dialogInterface, which) -> dismissDialog(dialogInterface, which));
                    alertDialog.setCancelable(false);
                    alertDialog.create().show();
                    return;
                } else {
                    checkStoragePermission();
                }
            }
        } else if (103 == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, activity.resolvedTheme == 2 ? R.style.LightDialog : R.style.NightDialog);
                    alertDialog.setTitle(getString(R.string.tip));
                    alertDialog.setIcon(R.mipmap.ic_launcher);
                    alertDialog.setMessage(getString(R.string.storage_or_read_permission));
                    final int index = i;
                    alertDialog.setPositiveButton(getString(R.string.ok),
                            (dialogInterface, which) -> handleStorageRationale(permissions, index, dialogInterface, which));
                    alertDialog.setNegativeButton(getString(R.string.cancel),
                            (dialogInterface, which) -> cancelDialog(dialogInterface, which));
                    alertDialog.setCancelable(false);
                    alertDialog.create().show();
                    return;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preferences are reloaded on every resume so that changed settings apply to the next
        // recording. The quality label only refreshes on the next showRecordingState.
        loadPreferences();
    }

    /**
     * Half alpha shows the disabled look while marking is blocked.
     */
    private void setMarkEnabled(boolean enabled) {
        markButton.setEnabled(enabled);
        markButton.setAlpha(enabled ? 1F : 0.5F);
    }

    /**
     * Built once and reused; it can't be cancelled, so the user has to choose OK or Cancel.
     */
    private void showDeleteDialog() {
        if (deleteDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, activity.resolvedTheme == 2 ? R.style.LightDialog : R.style.NightDialog)
                    .setTitle(R.string.delete_dialog_title)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, id) -> confirmDelete(dialog, id))
                    .setNegativeButton(android.R.string.cancel,
                            (dialog, id) -> cancelDelete(dialog, id));
            deleteDialog = builder.create();
            deleteDialog.setCancelable(false);
        }
        deleteDialog.show();
    }

    private void showSaveDialog() {
        // The default name is the prefix, an underscore and a timestamp, for example "MyRec_"
        // followed by TimeFormat's value.
        String defaultName = filenamePrefix + "_" + TimeFormat.getTimestamp();
        SaveRecordDialog saveRecordDialog = new SaveRecordDialog(context, defaultName, fileExtension, new SaveRecordDialog.RenameListener() {
            @Override
            public void onConfirm(String newFileName) {
                // Builds the full path from the name the user entered and the current extension.
                String renamedFile = AudioDurationReader.buildFilePath(newFileName, fileExtension, false);

                if (activity.recorderService != null && activity.recorderService.getRecorder() != null) {
                    // The recorder's output path is set before stopping, and finishRecording
                    // passes the same path again.
                    activity.recorderService.getRecorder().setOutputPath(renamedFile);
                }
                finishRecording(true, renamedFile);
            }

            @Override
            public void onCancel() {
            }
        });
        saveRecordDialog.show();
    }

    /**
     * Discards the recording, resets the screen to idle, then closes the dialog.
     */
    private void confirmDelete(DialogInterface dialog, int id) {
        finishRecording(false, null);
        dialog.dismiss();
    }

    private void cancelDelete(DialogInterface dialog, int id) {
        // Calls notifyServicePause when the delete is called off; the delete button had called
        // notifyServiceResume after opening the dialog.
        if (activity.recorderService != null) {
            activity.recorderService.getRecorder().notifyServicePause(context);
        }
        dialog.dismiss();
    }

    /**
     * Without a bound service this shows the internal-error message and puts the screen back to
     * idle.
     */
    private void startRecorder() {
        if (activity.recorderService == null) {
            showError(2);
            return;
        }
        pauseMusicPlayer();
        // ".amr" and ".3gpp" pass 3 and ".mp3" passes 1; any other extension makes no recorder
        // call.
        if (".amr".equals(fileExtension)) {
            activity.recorderService.getRecorder().startRecording(3, fileExtension, false);
        } else if (".3gpp".equals(fileExtension)) {
            activity.recorderService.getRecorder().startRecording(3, fileExtension, false);
        } else if (".mp3".equals(fileExtension)) {
            activity.recorderService.getRecorder().startRecording(1, fileExtension, false);
        }
    }

    private void pauseMusicPlayer() {
        // Sends the common music-service command broadcast asking players that listen for it to
        // pause.
        Intent pauseIntent = new Intent("com.android.music.musicservicecommand");
        pauseIntent.putExtra("command", "pause");
        activity.sendBroadcast(pauseIntent);
    }

    /**
     * Returns true only if RECORD_AUDIO is already granted; otherwise it starts a request with
     * code 101 and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    private boolean checkMicPermission() {
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        if (result != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PermissionConstants.recordAudioPermissions, 101);
            return false;
        } else {
            return true;
        }
    }

    private boolean checkStoragePermission() {
        // Below Android 13, storage counts as granted when either write or read is granted; from
        // 13 on, READ_MEDIA_AUDIO alone decides. Both branches request with code 103.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            int resultWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int resultRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (resultWrite != PackageManager.PERMISSION_GRANTED && resultRead != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, PermissionConstants.storagePermissions, 103);
                return false;
            } else {
                return true;
            }
        } else {
            int resultRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO);
            if (resultRead != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, PermissionConstants.mediaAudioPermissions, 103);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * After a denial, shouldShowRequestPermissionRationale returns false once the user has chosen
     * not to be asked again, so the settings screen is the only way left to grant it.
     */
    private void handleMicRationale(String[] permissions, int index, DialogInterface dialogInterface, int which) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[index])) {
            // Permission permanently denied: send the user to the system settings
            dialogInterface.dismiss();
            // AdsHelper is told to skip its app-open ad once before the app leaves for the
            // settings screen.
            AdsHelper.getInstance(activity.getApplication()).skipAppOpenAdOnce();
            Intent intent = SettingsIntents.getPermissionSettingsIntent(activity);
            if (intent == null) {
                // Falls back to the app-details screen when no permission-settings intent is
                // available.
                intent = SettingsIntents.getAppDetailsSettingsIntent(activity);
            }
            startActivity(intent);
        } else {
            dialogInterface.dismiss();
            // Asks again 200 ms after closing the dialog instead of immediately.
            new Handler().postDelayed(this::requestMicPermission, 200L);
        }
    }

    private void handleStorageRationale(String[] permissions, int index, DialogInterface dialogInterface, int which) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[index])) {
            dialogInterface.dismiss();
            AdsHelper.getInstance(activity.getApplication()).skipAppOpenAdOnce();
            Intent intent = SettingsIntents.getPermissionSettingsIntent(activity);
            if (intent == null) {
                intent = SettingsIntents.getAppDetailsSettingsIntent(activity);
            }
            startActivity(intent);
        } else {
            dialogInterface.dismiss();
            // Unlike the mic case, the storage request is repeated at once through
            // checkStoragePermission.
            checkStoragePermission();
        }
    }

    private void requestMicPermission() {
        // Uses code 101, so the result goes through the microphone branch of
        // onRequestPermissionsResult again.
        ActivityCompat.requestPermissions(activity, PermissionConstants.recordAudioPermissions, 101);
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private static void cancelDialog(DialogInterface dialogInterface, int i) {
        // cancel, unlike dismiss, also calls any cancel listener set on the dialog.
        dialogInterface.cancel();
    }

    /**
     * Maps "is_change_ui" codes to the layout: 0 or 102 go idle and close the delete dialog, 100
     * shows recording and closes it, 101 shows paused, 103 shows paused with the delete dialog, 4
     * reloads the file list, 104 only closes the dialog, and 105 closes it and goes idle.
     */
    private class UiChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra, or with a code not listed here, changes nothing.
            if (intent.hasExtra("is_change_ui")) {
                int changeUi = intent.getIntExtra("is_change_ui", 0);
                if (changeUi == 0 || changeUi == 102) {
                    showIdleState();
                    if (deleteDialog != null) {
                        if (deleteDialog.isShowing()) {
                            deleteDialog.dismiss();
                        }
                    }
                } else if (changeUi == 100) {
                    showRecordingState();
                    if (deleteDialog != null) {
                        if (deleteDialog.isShowing()) {
                            deleteDialog.dismiss();
                        }
                    }
                } else if (changeUi == 101) {
                    showPausedState();
                } else if (changeUi == 103) {
                    showPausedState();
                    showDeleteDialog();
                } else if (changeUi == 4) {
                    activity.reloadFileList();
                } else if (changeUi == 104) {
                    if (deleteDialog != null) {
                        if (deleteDialog.isShowing()) {
                            deleteDialog.dismiss();
                        }
                    }
                } else if (changeUi == 105) {
                    if (deleteDialog != null) {
                        if (deleteDialog.isShowing()) {
                            deleteDialog.dismiss();
                        }
                    }
                    showIdleState();
                }
            }
        }
    }

}
