/*
 * Plays one recording, passed in the intent as an AudioFile, and draws its waveform, timeline and
 * marks. It also offers file actions from the toolbar: delete, rename, crop, share, ringtone,
 * category and voice changer. onCreate applies the theme, finds the views and calls initAll.
 * initAll finds the stored RecordEntity by path to get the cached waveform data and the mark text,
 * then loads the audio on a worker thread. Playback runs through startPlayback, resumePlayback,
 * pauseMediaPlayer and stopPlayback, which share mediaPlayer, loudnessEnhancer, progressAnimator,
 * playState and playPosition. Marks live in markList and are written back to RecordStore as
 * name,time; text.
 */
package cn.fenvaro.soundrecorder.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.fenvaro.soundrecorder.dialog.AddCategoryDialog;
import cn.fenvaro.soundrecorder.dialog.CommonDialog;
import cn.fenvaro.soundrecorder.dialog.DeleteDialog;
import cn.fenvaro.soundrecorder.dialog.DetailsDialog;
import cn.fenvaro.soundrecorder.dialog.EditNameDialog;
import cn.fenvaro.soundrecorder.dialog.FileSelectCategoryDialog;
import cn.fenvaro.soundrecorder.dialog.MarkListDialog;
import cn.fenvaro.soundrecorder.view.MyHorizontalScrollView;
import cn.fenvaro.soundrecorder.view.PlayRecordMarkView;
import cn.fenvaro.soundrecorder.view.PlaySoundRecordView;
import cn.fenvaro.soundrecorder.view.SoundRecordCenterLineView;

import com.fenvaro.basscutter.CutterActivity;
import com.fenvaro.promotion.ads.helper.AdsHelper;

import database.CategoryFileStore;
import database.CategoryStore;
import database.RecordStore;

import entity.CategoryEntity;
import entity.CategoryFileEntry;
import entity.MarkEntity;
import entity.RecordEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import recorder.list.AudioFile;
import recorder.list.ShareIntentBuilder;

import net.fenvaro.android.xmlparser.utils.e_2;

import popup.PlaybackSpeedPopup;
import popup.VolumePopup;

import statusbar.StatusBarHelper;

import tools.audio.sound.voice.recorder.R;

import app.util.AudioDurationReader;
import app.util.AudioFileManager;
import app.util.ClickThrottle;
import app.util.PermissionConstants;
import app.util.PlayerStateHelper;
import app.util.TimeFormat;

import audio.cutter.CutterUtils;

import ads.AdListener;

public class PlaySoundRecordActivity extends BaseActivity implements PlayerStateHelper.PlayerStateListener  {

    private Toolbar toolbar;
    private View toolbarMoreView;
    private MyHorizontalScrollView scrollView;
    private PlaySoundRecordView playSoundView;
    /**
     * Package-private, like markButton, markListButton, markList, setMarkButtonEnabled and
     * isNoMarkNearby, so that MarkListCallback can reach it through the activity reference it
     * holds.
     */
    PlayRecordMarkView markView;
    private SoundRecordCenterLineView centerLineView;
    private TextView playTimeText, totalTimeText;
    private SeekBar playSeekBar;
    ImageView markButton;
    ImageView markListButton;
    private ImageView playButton, speedButton, volumeButton;
    /**
     * Bound to the current player's audio session in startPlayback, and released each time that
     * player is released in startPlayback, stopPlayback or onDestroy.
     */
    private LoudnessEnhancer loudnessEnhancer;
    /**
     * Changed only through setPlayState. startPlayback reads 2 as "resume the existing player at
     * playPosition" and anything else as "build a new player".
     */
    private int playState = 0;//0为停止，1为播放，2为暂停
    /**
     * Created on the main thread, so the waveform view's progress and mark-match callbacks posted
     * through it run on the UI thread. stopHandler sets it to null when finishing, and after that
     * those callbacks are dropped.
     */
    private Handler progressHandler = new Handler();
    private AudioManager audioManager;
    private VolumePopup volumePopup;
    private PlaybackSpeedPopup speedPopup;
    private FileSelectCategoryDialog categoryDialog;
    /**
     * Position in milliseconds. It is set from the waveform view's progress callback and from
     * scrolling, and it is read as the seek target in resumePlayback and as the time of a new
     * mark.
     */
    private long playPosition = 0;
    /**
     * Cached waveform data from the RecordEntity. Null or empty means the waveform must be
     * computed from the audio file instead.
     */
    private String storageVolume;
    /**
     * Stored marks as name,time pairs ending in semicolons, e.g. "a,1500;b,4200;" for two marks at
     * 1.5 s and 4.2 s. It is null when no database row exists.
     */
    private String markData;
    private ProgressDialog loadingDialog;
    /**
     * Main-thread handler used by the loader threads. onDestroy clears and nulls it, and the
     * loaders check for null before posting.
     */
    private Handler uiHandler = new Handler();

    /**
     * Tells handlePermissionResult which action was waiting for storage permission. True opens the
     * voice changer; false goes on to request write-settings access for the ringtone.
     */
    private boolean voiceChangerPending = false;
    /**
     * Set when a waveform scroll interrupts playback, so that onScrollIdle knows to restart it.
     */
    private boolean resumeAfterScroll = false;
    /**
     * Read from the "theme" preference. 1 follows the system night mode; any other value is copied
     * into themeMode by applyTheme.
     */
    private int themeSetting = 3;//主题设置
    /**
     * 2 selects the light window styling and light popup style; every other value takes the dark
     * branch.
     */
    private int themeMode = 2;//主题模式 ，浅色或者深色
    /**
     * Applied on every resume and by setPlaybackSpeed. startProgressAnimator also divides by it,
     * so the seek bar moves in real time.
     */
    private float playbackSpeed = 1.0f;
    /**
     * Copy-on-write, so that the worker thread in addMark can append while the UI thread iterates
     * over the list for drawing and for proximity checks.
     */
    final List<MarkEntity> markList = new CopyOnWriteArrayList<>();
    /**
     * Length in milliseconds from AudioDurationReader. It is written on a loader thread, and until
     * then it stays 0.
     */
    private int duration;
    /**
     * Database row whose path equals fileInfo.path, or null when none exists yet. saveMarks
     * creates the row on the first save.
     */
    private RecordEntity recordEntity;
    private AudioFile fileInfo;
    /**
     * True only while a seek-bar drag has paused active playback, so that releasing the thumb
     * resumes it.
     */
    private boolean seekingByUser = false;
    /**
     * True after playback completes, or after a drag or scroll that ends within 10 ms of the end.
     * The next play then restarts from 0, and a mark added meanwhile takes the full duration.
     */
    private boolean atEnd;
    private MediaPlayer mediaPlayer = null;
    /**
     * Drives the seek bar and waveform position between player updates. It is rebuilt on each
     * start and speed change, paused on pause, and cancelled on stop.
     */
    private ValueAnimator progressAnimator;
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek the player. Progress set by the animator or by scrolling
            // arrives with fromUser false and is ignored here, so the player is not re-seeked on
            // every animation frame.
            if (fromUser) {
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);
                }
                atEnd = false;
                // The waveform scale counts in 10 ms units, e.g. progress 2500 ms gives scale
                // value 250.
                playSoundView.setDefaultScaleValue(progress / 10);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Only an active session is paused and flagged. A drag that starts while paused or
            // stopped leaves playback off when it ends.
            if (playState == 1) {
                seekingByUser = true;
                pauseMediaPlayer();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A drag that ends within 10 ms of the duration counts as the very end. In that case
            // the position is rewound to 0 and playback is not restarted.
            if (playPosition < duration - 10) {
                if (mediaPlayer == null) {
                    return;
                }
                if (seekingByUser) {
                    seekingByUser = false;
                    // pauseMediaPlayer left playState at 2, so startPlayback takes the resume path
                    // through resumePlayback. The icon is then switched to the one this class
                    // shows while playing.
                    startPlayback();
                    playButton.setImageResource(R.drawable.ic_home_record_play);
                }
            } else {//拖动到结尾
                // The player is left paused. onPlayClick sees atEnd and restarts from the
                // beginning instead of resuming.
                atEnd = true;
                playButton.setImageResource(R.drawable.ic_home_record_pause);
                playPosition = 0;
            }
        }
    };

    /**
     * Handles both the toolbar items and the overflow popup, which reuses this same method as its
     * click listener.
     */
    private Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // When ClickThrottle reports a click within 300 ms, no action runs, but true is still
            // returned so the item counts as handled.
            if (!ClickThrottle.isRapidClickWithin(300L)) {
                switch (menuItem.getItemId()) {
                    case R.id.ml_menu_delete:
                        // Actions that open a dialog or leave the screen pause an active session
                        // first.
                        if (playState == 1) {
                            pausePlayback();
                        }
                        showDeleteDialog();
                        break;
                    case R.id.ml_menu_details:
                        new DetailsDialog(PlaySoundRecordActivity.this, fileInfo).show();
                        break;
                    case R.id.ml_menu_rename:
                        if (playState == 1) {
                            pausePlayback();
                        }
                        showRenameDialog();
                        break;
                    case R.id.ml_menu_crop:
                        // If showInterstitial reports an ad shown, cropping waits for onAdClosed;
                        // if it returns false, cropAudio runs straight away.
                        boolean showAd = AdsHelper.getInstance(getApplication()).showInterstitial(PlaySoundRecordActivity.this, "", true,
                                new AdListener() {
                                    @Override
                                    public void onAdShown() {

                                    }

                                    @Override
                                    public void onAdClosed() {
                                        cropAudio();
                                    }
                                });
                        if (!showAd) {
                            cropAudio();
                        }
                        break;
                    case R.id.ml_menu_share:
                        if (playState == 1) {
                            pausePlayback();
                        }
                        shareFile(PlaySoundRecordActivity.this);
                        break;
                    case R.id.ml_menu_ringtone:
                        if (playState == 1) {
                            pausePlayback();
                        }
                        // Clearing the flag routes a later permission grant to the write-settings
                        // step of the ringtone flow in handlePermissionResult.
                        if (voiceChangerPending) {
                            voiceChangerPending = false;
                        }
                        setRingtone();
                        break;
                    case R.id.ml_menu_category:
                        showCategoryDialog(fileInfo);
                        break;
                    case R.id.ml_menu_change_voice:
                        if (playState == 1) {
                            pausePlayback();
                        }
                        // Set before the permission check, so that a grant arriving in
                        // handlePermissionResult opens the voice changer rather than the ringtone
                        // flow.
                        if (!voiceChangerPending) {
                            voiceChangerPending = true;
                        }
                        // If permission is missing, checkStoragePermission has already requested
                        // it, and openVoiceChanger then runs from the permission result.
                        if (checkStoragePermission()) {
                            openVoiceChanger();
                        }
                        break;
                    case R.id.ml_menu_more:
                        // The popup is styled like the window: themeMode 2 gets the light style,
                        // any other value the dark one.
                        Context themedContext = new ContextThemeWrapper(PlaySoundRecordActivity.this,
                                themeMode == 2 ? R.style.PopupMenuStyle : R.style.PopupMenuStyleDark);
                        PopupMenu popupMenu = new PopupMenu(themedContext, toolbarMoreView,
                                themeMode == 2 ? R.style.PopupMenuStyle : R.style.PopupMenuStyleDark);
                        MenuInflater inflater1 = popupMenu.getMenuInflater();
                        inflater1.inflate(R.menu.menu_play_record_more, popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(this::onMenuItemClick);
                        popupMenu.setGravity(Gravity.END);
                        popupMenu.show();
                        break;
                }
            }
            return true;
        }
    };

    /**
     * Completion listener set in startPlayback. It rewinds the stored position and sets atEnd and
     * state 0, so that the next play starts from the beginning. The button update is posted to the
     * UI thread.
     */
    private void onPlaybackCompleted(MediaPlayer mp) {
        playPosition = 0;
        atEnd = true;
        setPlayState(0);
        runOnUiThread(this::showPlaybackStopped);
    }

    /**
     * On both paths the duration is read on a worker thread, and the hidden waveform and timeline
     * views are shown once the data is ready.
     */
    private void loadAudioData() {
        if (TextUtils.isEmpty(storageVolume))//没有保存过音量数据
        {
            computeWaveform();
        } else //已经计算过音量数据
        {
            loadCachedWaveform();
        }
    }

    /**
     * A worker thread reads the duration, then posts to the main thread to hand the cached data to
     * the waveform view and refresh the timeline. If uiHandler is already null because the
     * activity was destroyed, the activity finishes with RESULT_CANCELED. Errors, including
     * OutOfMemoryError, only dismiss a dialog if one exists and are logged.
     */
    private void loadCachedWaveform() {
        new Thread() {
            @Override
            public void run() {
                try {
                    duration = (int) AudioDurationReader.readDuration(fileInfo.path);
                    if (uiHandler != null) {
                        uiHandler.post(() -> {
                            playSoundView.setStorageVolume(storageVolume);
                            // This already runs on the main thread, so runOnUiThread runs the
                            // refresh at once.
                            runOnUiThread(() -> {
                                refreshWaveform();
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                            });
                        });
                    } else {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                } catch (final Exception e) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    e.printStackTrace();
                } catch (final OutOfMemoryError e) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then reads the duration on a worker thread
     * and asks CutterUtils for the amplitudes. The third argument is duration / 90, e.g. 9000 ms
     * gives 100. When the amplitudes arrive, they go to the waveform view on the main thread and
     * the views are shown.
     */
    private void computeWaveform() {
        // With no path there is nothing to read, so the waveform views stay hidden.
        if (fileInfo.path == null) {
            return;
        }
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        loadingDialog.setTitle(R.string.loading);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    try {
                        duration = (int) AudioDurationReader.readDuration(fileInfo.path);
                    } catch (Exception | OutOfMemoryError e) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        e.printStackTrace();
                        return;
                    }
                    CutterUtils.loadWaveform(PlaySoundRecordActivity.this, fileInfo.path,
                            duration / 90, new CutterUtils.WaveformCallback() {
                                @Override
                                public void onLoaded(List<Float> amplitudes) {
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                    }
                                    if (uiHandler != null) {
                                        uiHandler.post(() -> {
                                            playSoundView.setVolumeData(amplitudes);
                                            runOnUiThread(this::showWaveformViews);
                                        });
                                    }
                                }

                                @Override
                                public void onProgress(float fraction, List<Float> partial) {
                                }

                                // Needed because this, inside the anonymous callback, is the
                                // callback. this::showWaveformViews binds to this method, which
                                // forwards to the activity's method.
                                private void showWaveformViews() {
                                    PlaySoundRecordActivity.this.showWaveformViews();
                                }
                            });
                } catch (final Exception e) {
                    // A failure in the waveform load is reported through reportError on the main
                    // thread. An OutOfMemoryError is only logged.
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    if (uiHandler != null) {
                        uiHandler.post(() ->
                                reportError(getResources().getString(
                                        R.string.read_error), e));
                    }
                } catch (final OutOfMemoryError e) {
                    loadingDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Splits markData on ';' into entries, and each entry on ',' into a name and a time in ms. For
     * example "a,1500;b,4200;" gives marks a at 1500 and b at 4200. The trailing ';' adds no empty
     * entry, because String.split drops trailing empty strings. An entry with no comma, or with a
     * time that is not a number, throws.
     */
    private void parseMarks() {
        String[] split = markData.split(";");
        for (String mark : split) {
            String[] split1 = mark.split(",");
            MarkEntity markEntity = new MarkEntity();
            markEntity.setName(split1[0]);
            markEntity.setTime(Integer.parseInt(split1[1]));
            markList.add(markEntity);
        }
        playSoundView.setMarkEntity(markList);
        markView.setMarkEntity(markList);
    }

    /**
     * Splits off the extension at the last dot, e.g. "memo.m4a" shows "memo" for editing and
     * appends ".m4a" again on confirm. A name without a dot has an empty suffix, so the whole name
     * is edited.
     */
    private void showRenameDialog() {
        if (fileInfo == null) {
            return;
        }
        int dot = fileInfo.name.lastIndexOf('.');
        String suffix = dot < 0 ? "" : fileInfo.name.substring(dot);
        String oldName = fileInfo.name.substring(0, fileInfo.name.length() - suffix.length());
        new EditNameDialog(this, getString(R.string.operation_rename), oldName,
                getString(R.string.operation_rename_message) ,
                new EditNameDialog.EditNameListener() {

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm(String text) {
                        // Empty input is ignored, and names that AudioFileManager rejects only
                        // show a toast. In both cases nothing is renamed.
                        if (!TextUtils.isEmpty(text)) {
                            if (AudioFileManager.hasInvalidCharacters(text)) {
                                Toast.makeText(getApplicationContext(),
                                        R.string.save_error, Toast.LENGTH_SHORT).show();
                            } else {
                                String newName = text + suffix;
                                if (AudioFileManager.renameRecording(PlaySoundRecordActivity.this,
                                        fileInfo, newName,themeMode)) {
                                    // The title and the stored record path are read back from
                                    // fileInfo after the rename succeeds.
                                    toolbar.setTitle(fileInfo.name);
                                    // The player was opened on the path from before the rename, so
                                    // it is stopped.
                                    stopPlayback();
                                    if (recordEntity != null) {
                                        recordEntity.setPath(fileInfo.path);//还是同一个对象
                                        int id = recordEntity.getId();
                                        RecordStore.getInstance(PlaySoundRecordActivity.this).update(id, recordEntity);
                                    }
                                    Intent intent = new Intent();
                                    setResult(RESULT_OK, intent);
                                }
                            }
                        }
                    }
                }).show();
    }

    /**
     * Folders get an information dialog instead of a share. A file is wrapped in a one-item list
     * for ShareIntentBuilder. A null intent does nothing, and when no app can take the intent a
     * failure toast is shown.
     */
    private void shareFile(Context context) {
        if (fileInfo == null) {
            return;
        }
        if (fileInfo.isFolder) {
            new CommonDialog(this, false, false, getString(R.string.tip),
                    getString(R.string.error_info_cant_send_folder), getString(R.string.ok),
                    false, new CommonDialog.CommonDialogListener() {
                @Override
                public void onConfirm() {

                }

                @Override
                public void onCancel() {

                }
            }).show();
            return;
        }
        ArrayList<AudioFile> s = new ArrayList<>();
        s.add(fileInfo);
        Intent intent = ShareIntentBuilder.createShareIntent(s, context);
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), R.string.fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reached only after both storage permission and write-settings access are confirmed, from
     * setRingtone or from onActivityResult.
     */
    private void applyRingtone(Activity activity) {
        if (fileInfo == null) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.ring_set_failed),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        AudioFileManager.setAsRingtone(this, fileInfo);
    }

    /**
     * Also switches the button to the paused icon. The seek-bar and scroll handlers call
     * pauseMediaPlayer directly, because they resume playback themselves.
     */
    private void pausePlayback() {
        pauseMediaPlayer();
        playButton.setImageResource(R.drawable.ic_home_record_pause);
    }

    /**
     * Acts only while the player is actually playing, so that state 2 and the paused animator
     * always change together. Exceptions from a player in an invalid state are swallowed.
     */
    private void pauseMediaPlayer() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                setPlayState(2);
                if (progressAnimator != null) {
                    progressAnimator.pause();
                }
                PlayerStateHelper.onPlaybackStopped(this);
            }
        } catch (final Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {//菜单栏
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_play_record, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Writes markList in the same name,time; format that parseMarks reads, e.g. two marks give
     * "a,1500;b,4200;", and an empty list writes "". With no row yet, it inserts one for
     * fileInfo.path and reads it back through findRecordEntity to get its id. Otherwise it updates
     * the existing row by id.
     */
    private void saveMarks() {
        StringBuilder saveMarkData = new StringBuilder();
        for (int i1 = 0; i1 < markList.size(); i1++) {
            MarkEntity markEntity = markList.get(i1);
            saveMarkData.append(markEntity.getName()).append(",").append(markEntity.getTime()).append(";");
        }
        if (recordEntity == null) {
            RecordEntity newEntity = new RecordEntity();
            newEntity.setPath(fileInfo.path);
            newEntity.setMarkData(saveMarkData.toString());
            RecordStore.getInstance(this).insert(newEntity);
            recordEntity = findRecordEntity();

        } else {
            recordEntity.setMarkData(saveMarkData.toString());
            int id = recordEntity.getId();
            RecordStore.getInstance(this).update(id, recordEntity);
        }
    }

    /**
     * After this, the waveform view's progress and mark-match callbacks no longer reach the UI.
     */
    private void stopHandler() {//停止handler
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }
    }

    /**
     * Request code 136 is matched in onActivityResult, which applies the ringtone once writing is
     * allowed.
     */
    private void requestWriteSettings() {
        AdsHelper.getInstance(getApplication()).skipAppOpenAdOnce();
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 136);
    }

    /**
     * For each granted entry, runs the pending action: the voice changer if voiceChangerPending is
     * set, otherwise the write-settings request. At the first denial it shows one dialog and
     * stops. On confirm, if Android no longer shows a rationale for that permission, the app's
     * settings page opens; otherwise the permission is requested again.
     */
    private void handlePermissionResult(Activity activity, String[] permissions, int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if (!voiceChangerPending) {
                    requestWriteSettings();
                } else {
                    openVoiceChanger();
                }
            } else {
                final int index = i;
                CommonDialog dialog = new CommonDialog(this, true, true, getString(R.string.tip), getString(R.string.storage_or_read_permission),
                        getString(R.string.ok), true, new CommonDialog.CommonDialogListener() {
                    @Override
                    public void onConfirm() {
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[index]);
                        if (!showRationale) {
                            startActivity(buildAppSettingsIntent());
                        } else {
                            checkStoragePermission();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.setCancelable(false);
                dialog.show();
                break;
            }
        }
    }

    /**
     * Replaces any earlier animator with one that counts from the current position to the duration
     * over the remaining real time. That time is the remaining ms divided by the speed, e.g. 6000
     * ms left at 1.5x runs for 4000 ms. Each frame moves the seek bar and the waveform.
     */
    private void startProgressAnimator() {
        if (progressAnimator != null) {
            progressAnimator.removeAllUpdateListeners();
            progressAnimator.cancel();
            progressAnimator = null;
        }
        progressAnimator = ValueAnimator.ofInt(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
        float remaining = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition();
        // If the position is past the duration, the new animator is kept but never started.
        if (remaining < 0) {
            return;
        }
        progressAnimator.setDuration((long) (remaining /
                playbackSpeed));//也就是需要播放的剩余时间，也可以看做是进度条剩下的动画时间
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addUpdateListener(this::updateProgressFromAnimator);
        progressAnimator.start();

    }

    /**
     * Seeks to playPosition, syncs the seek bar, applies the current speed, starts the player and
     * rebuilds the animator. A speed the player rejects is only logged, and playback starts
     * anyway. An IllegalStateException from an unprepared player skips the remaining steps without
     * notice.
     */
    private void resumePlayback() {
        try {
            if (mediaPlayer == null) {
                return;
            }
            mediaPlayer.seekTo((int) playPosition);
            playSeekBar.setProgress((int) playPosition);
            try {
                PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
                playbackParams.setSpeed(playbackSpeed);
                mediaPlayer.setPlaybackParams(playbackParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer.start();
            startProgressAnimator();
        } catch (final IllegalStateException e) {
        }
    }

    /**
     * The disabled state is shown at half alpha. This is called by the waveform's mark-match
     * callback, by onMarkAdded and by MarkListCallback.
     */
    final void setMarkButtonEnabled(boolean enabled) {
        markButton.setEnabled(enabled);
        if (enabled) {
            markButton.setAlpha(1f);
        } else {
            markButton.setAlpha(0.5f);
        }
    }

    /**
     * With setting 1, the system night mode decides: MODE_NIGHT_YES gives 3, and anything else
     * gives 2. Mode 2 then sets the light activity theme with light status and navigation bar
     * flags, so the bar icons draw dark. Every other mode sets the day-night theme and drops those
     * flags.
     */
    private void applyTheme() {
        if (themeSetting == 1) {//跟随系统
            UiModeManager mUiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            if (mUiModeManager.getNightMode() == UiModeManager.MODE_NIGHT_YES) {
                themeMode = 3;
            } else {
                themeMode = 2;
            }
        } else {
            themeMode = themeSetting;
        }
        if (themeMode == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            setTheme(R.style.AppStartLoadTranslucent);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            setTheme(R.style.AppThemeDayNight);
        }

        if (themeMode == 2) {
            StatusBarHelper.setColor(this, 0, null);
            StatusBarHelper.setLightMode(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.content_bg));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            StatusBarHelper.setColor(this, 0, null);
            StatusBarHelper.setDarkMode(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.content_bg));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * When nothing is stored, the default 3 is copied into themeMode and takes the dark branch.
     */
    private void loadThemeSetting() {
        themeSetting = preferences.getInt("theme", 3);
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * Stores the speed for later resumes. While playing, it also applies the speed now, seeks back
     * to playPosition and rebuilds the animator, so its length matches the new rate. When paused
     * or stopped, only the field changes, and resumePlayback applies it later.
     */
    private void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
        if (mediaPlayer != null) {
            if (playState == 1) {
                try {
                    PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
                    playbackParams.setSpeed(speed);
                    mediaPlayer.setPlaybackParams(playbackParams);
                    mediaPlayer.seekTo((int) playPosition);
                    mediaPlayer.start();
                    startProgressAnimator();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Needs storage permission and then WRITE_SETTINGS. Without the second, it opens the system
     * page, and onActivityResult completes the ringtone.
     */
    private void setRingtone() {
        if (checkStoragePermission()) {
            if (Settings.System.canWrite(PlaySoundRecordActivity.this)) {
                applyRingtone(PlaySoundRecordActivity.this);
            } else {
                requestWriteSettings();
            }
        }
    }

    private void setPlayState(int state) {
        if (state == playState) {
            return;
        }
        playState = state;
    }

    /**
     * Converts the view's seconds to ms, e.g. 2.5 gives 2500, which becomes the seek and mark
     * position.
     */
    private void updatePlayTime(float sec) {
        playPosition = (int) (sec * 1000);
        String recordTime = TimeFormat.format(playPosition);
        playTimeText.setText(recordTime);
    }

    /**
     * Converts ms to the view's 10 ms units, e.g. 2500 gives 250.
     */
    private void updateScale(long s) {
        if (playSoundView != null) {
            playSoundView.setDefaultScaleValue((int) (s * 1.0 / 10));
        }
    }

    private void initToolbar() {
        if (fileInfo != null) {
            toolbar.setTitle(fileInfo.name);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::onBackClick);
        toolbar.setOnMenuItemClickListener(menuItemListener);
    }

    private void initSeekBar() {
        playSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // The paused icon is shown first, because nothing plays until the button is pressed.
        playButton.setImageResource(R.drawable.ic_home_record_pause);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        playSoundView.setHorizontalScrollView(scrollView);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * The title is the failure text when an exception is given, and in that case RESULT_CANCELED
     * is set at once; otherwise the title is the success text. The dialog cannot be cancelled, so
     * confirming is the only way out, and confirming finishes the activity with RESULT_CANCELED
     * and a slide animation.
     */
    private void showResultDialog(final Exception e, CharSequence msg) {
        CharSequence title;
        title = getResources().getString(
                R.string.fail);
        if (e != null) {
            setResult(RESULT_CANCELED, new Intent());
        } else {
            title = getResources().getString(
                    R.string.success);
        }
        CommonDialog dialog = new CommonDialog(this, false, true, title.toString(), msg.toString(),
                getString(R.string.ok), false, new CommonDialog.CommonDialogListener() {
            @Override
            public void onConfirm() {
                setResult(RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * A back press first dismisses an open speed or volume popup.
     */
    @Override
    public void onBackPressed() {
        if (speedPopup != null) {
            if (speedPopup.isShowing()) {
                speedPopup.dismiss();
                speedPopup = null;
                return;
            } else {
                // A popup that is no longer showing is just dropped, and the back press goes on to
                // the next check.
                speedPopup = null;
            }

        }
        if (volumePopup != null) {
            if (volumePopup.isShowing()) {
                volumePopup.dismiss();
                volumePopup = null;
                return;
            } else {
                volumePopup = null;
            }

        }
        super.onBackPressed();
    }

    /**
     * Opened from the category dialog. Cancelling shows that dialog again. Confirming stores the
     * new category, reloads the list in the same reversed order as showCategoryDialog, and shows
     * the dialog again with the updated list.
     */
    private void showAddCategoryDialog() {
        AddCategoryDialog addCategoryDialog = new AddCategoryDialog(this, getString(R.string.add_category), "",
                new AddCategoryDialog.AddCategoryListener() {
                    @Override
                    public void onCancel() {
                        if (categoryDialog != null) {
                            categoryDialog.show();
                        }
                    }

                    @Override
                    public void onConfirm(String text) {
                        CategoryEntity categoryEntity = new CategoryEntity();
                        categoryEntity.setName(text);
                        CategoryStore categoryStore = CategoryStore.getInstance(PlaySoundRecordActivity.this);
                        categoryStore.insert(categoryEntity);
                        List<CategoryEntity> categoryList = categoryStore.getAll();
                        Collections.reverse(categoryList);

                        if (categoryDialog != null) {
                            categoryDialog.updateCategories(categoryList);
                            categoryDialog.show();
                        }
                    }
                });
        addCategoryDialog.show();
    }

    /**
     * Sizes both timelines in 10 ms steps, e.g. 9000 ms gives 900. It also sets the seek bar's max
     * to the duration in ms and reveals the views that were hidden while loading.
     */
    private void showWaveformViews() {
        playSoundView.setTimeList(duration / 10);
        markView.setTimeList(duration / 10);
        playTimeText.setText(TimeFormat.format(0));
        totalTimeText.setText(TimeFormat.format(duration));
        playSeekBar.setMax(duration);
        playSeekBar.setProgress(0);
        centerLineView.setVisibility(View.VISIBLE);
        playSoundView.setVisibility(View.VISIBLE);
        markView.setVisibility(View.VISIBLE);
    }

    /**
     * Nulling uiHandler tells the loader threads that are still running not to post to this
     * activity. The receiver unregistered here is the one registered in initAll.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        if (volumeReceiver != null) {
            unregisterReceiver(volumeReceiver);
            volumeReceiver = null;
        }
        if (categoryDialog != null) {
            if (categoryDialog.isShowing()) {
                categoryDialog.dismiss();
            }
            categoryDialog = null;
        }
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
        // onPause releases the player only when finishing, so a screen destroyed without
        // finishing, as on rotation, releases it here.
        if (loudnessEnhancer != null) {
            loudnessEnhancer.release();
            loudnessEnhancer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The checkbox state goes to deleteRecordingEntry unchanged. Only if that succeeds is the
     * database row deleted, playback stopped and the activity finished with RESULT_OK.
     */
    private void showDeleteDialog() {
        Dialog dialog = new DeleteDialog(this, true, new DeleteDialog.DeleteListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm(boolean isChecked) {
                if (AudioFileManager.deleteRecordingEntry(PlaySoundRecordActivity.this, fileInfo, isChecked)) {
                    if (recordEntity != null) {
                        int id = recordEntity.getId();
                        RecordStore.getInstance(PlaySoundRecordActivity.this).delete(id);
                    }
                    stopPlayback();
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Builds a new popup on each tap, starting from the current speed. Each of the four choices
     * (0.5x, 1x, 1.5x, 2x) sets the speed and the matching button icon.
     */
    private void showSpeedMenu(View view) {
        if (speedPopup != null) {
            speedPopup = null;
        }
        speedPopup = new PlaybackSpeedPopup(this, playbackSpeed);
        speedPopup.show(view, speedButton.getHeight());
        speedPopup.setSpeedSelectListener(new PlaybackSpeedPopup.SpeedSelectListener() {
            @Override
            public void onSpeed1x() {
                setPlaybackSpeed(1f);
                speedButton.setImageResource(R.drawable.ic_home_1x);
            }

            @Override
            public void onSpeed1_5x() {
                setPlaybackSpeed(1.5f);
                speedButton.setImageResource(R.drawable.ic_home_1_5x);
            }

            @Override
            public void onSpeed2x() {
                setPlaybackSpeed(2f);
                speedButton.setImageResource(R.drawable.ic_home_2x);
            }

            @Override
            public void onSpeed0_5x() {
                setPlaybackSpeed(0.5f);
                speedButton.setImageResource(R.drawable.ic_home_0_5x);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 102 is the request code that both branches of checkStoragePermission use.
        if (102 == requestCode) {
            handlePermissionResult(this, permissions, grantResults);
        }
    }

    @Override
    public void pauseOnBackground() {
        if (playState == 1) {
            pausePlayback();
        }
    }

    /**
     * Refuses any file whose path contains ".3gpp". If the app with that package has a launch
     * intent, it looks for a copy of the file under the fixed music folder and otherwise exports
     * one. It then sets the action and the audioPath extra. The launch intent, which is null when
     * the app is not installed, is then passed to e_2.e with the package, channel and display
     * resources.
     */
    private void openVoiceChanger() {
        if (fileInfo.path.contains(".3gpp")) {
            Toast.makeText(getApplicationContext(), getString(R.string.enter_voice_changer_error),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String appPkg = "voicechanger.voiceeffects.voicetooner";
        String channel = "recorder3";
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(appPkg);
        if (launchIntent != null) {
            try {
                String params = "/storage/emulated/0/Music/sound_recorder3/" + fileInfo.name;
                File file = new File(params);
                if (!file.isFile() || !file.exists()) {
                    params = AudioFileManager.exportToMusicLibrary(this, fileInfo);
                }
                // A failed export leaves params null, and then only a toast is shown.
                if (params == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.enter_voice_changer_error),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                launchIntent.setAction("com.fenvaro.voicechanger.action.EFFECT_EDIT");
                launchIntent.putExtra("audioPath", params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        e_2.e(this, launchIntent, appPkg, channel, R.drawable.ic_icon, R.string.voice_changer, R.string.voice_changer_des);
    }

    /**
     * Loads all categories, reversed, and all category-file links. The dialog is kept in
     * categoryDialog so that showAddCategoryDialog can update and re-show it, and so that
     * onDestroy can dismiss it.
     */
    private void showCategoryDialog(AudioFile fileInfo) {
        CategoryStore categoryStore = CategoryStore.getInstance(this);
        List<CategoryEntity> categoryList = categoryStore.getAll();
        Collections.reverse(categoryList);
        CategoryFileStore categoryFileStore = CategoryFileStore.getInstance(this);
        List<CategoryFileEntry> categoryFileList = categoryFileStore.getAll();
        categoryDialog = new FileSelectCategoryDialog(this, fileInfo.path, false, categoryList, categoryFileList,
                null, new FileSelectCategoryDialog.CategoryDialogListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm(String categoryName, boolean isRemove) {
                String msg = String.format(getString(R.string.successfully_add_category), categoryName);
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onApply() {
                Toast.makeText(getApplicationContext(), getString(R.string.category_removed),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAddCategory() {
                showAddCategoryDialog();
            }
        });
        categoryDialog.show();
    }

    /**
     * Opens this app's details page in system settings, in a new task.
     */
    private Intent buildAppSettingsIntent() {
        Intent intent = new Intent();
        AdsHelper.getInstance(getApplication()).skipAppOpenAdOnce();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        return intent;
    }


    /**
     * From pause (state 2) it only resumes. Otherwise any active player is released and a new one
     * is built: the data source is set, the player is prepared synchronously, and a
     * LoudnessEnhancer is attached with a target gain of 1000 mB. resumePlayback then seeks to
     * playPosition and starts. State becomes 1 only after resumePlayback returns, and the
     * completion listener is attached last.
     */
    private void startPlayback() {
        if (fileInfo.path == null) {
            return;
        }
        if (playState == 2) {
            setPlayState(1);
            resumePlayback();
        } else {
            if (playState == 1) {
                if (mediaPlayer == null) {
                    return;
                }
                PlayerStateHelper.onPlaybackStopped(this);
                if (loudnessEnhancer != null) {
                    loudnessEnhancer.release();
                    loudnessEnhancer = null;
                }
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            try {
                PlayerStateHelper.onPlaybackStarting(this);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(fileInfo.path);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepare();
                loudnessEnhancer = new LoudnessEnhancer(mediaPlayer.getAudioSessionId());
                loudnessEnhancer.setTargetGain(1000);
                loudnessEnhancer.setEnabled(true);
                resumePlayback();
                // If any step above throws, this line is skipped, the state stays below 1, and the
                // release step below discards the half-built player.
                setPlayState(1);
                mediaPlayer.setOnCompletionListener(PlaySoundRecordActivity.this::onPlaybackCompleted);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A player that could not be prepared is released, so the next play builds a new one.
            if (playState != 1 && mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        PlayerStateHelper.onPlaybackStarted(this);
    }

    /**
     * Scans every row for an exact path match and returns the first one, or null. With
     * Objects.equals, a null path matches only a null stored path.
     */
    private RecordEntity findRecordEntity() {
        List<RecordEntity> recordList = RecordStore.getInstance(this).getAll();
        for (int i1 = 0; i1 < recordList.size(); i1++) {
            RecordEntity entity = recordList.get(i1);
            if (Objects.equals(fileInfo.path, entity.getPath())) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Does nothing when there is no player or the state is already 0. Otherwise it stops the
     * player, drops the animator, releases the enhancer and the player, and sets state 0.
     */
    private void stopPlayback() {
        if (mediaPlayer == null) {
            return;
        }
        if (playState == 0) {
            return;
        }
        mediaPlayer.stop();
        if (progressAnimator != null) {
            progressAnimator.removeAllUpdateListeners();
            progressAnimator.cancel();
            progressAnimator = null;
        }
        if (loudnessEnhancer != null) {
            loudnessEnhancer.release();
            loudnessEnhancer = null;
        }
        mediaPlayer.release();
        mediaPlayer = null;
        setPlayState(0);
        PlayerStateHelper.onPlaybackStopped(this);
    }

    /**
     * Counts errors in the activity's private preferences. The dialog shows when
     * err_server_allowed is 1, or when the count before this error is below err_server_check
     * (default 1). With the defaults, only the first error shows one: 0 < 1 passes, then 1 < 1
     * fails.
     */
    private void reportError(CharSequence msg, final Exception e) {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int originalCount = prefs.getInt("error_count", 0);

        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("error_count", originalCount + 1);
        ed.apply();

        final boolean showDialog;
        if (prefs.getInt("err_server_allowed", 0) == 1) {
            showDialog = true;
        } else if (originalCount < (prefs.getInt("err_server_check", 1))) {
            showDialog = true;
        } else {
            showDialog = false;
        }
        if (showDialog) {
            showResultDialog(e, msg);
        }
    }

    /**
     * Lays out the views as showWaveformViews does, then clamps the last mark to the duration. For
     * example, a stored mark at 9100 ms with a duration of 9000 becomes 9000, is saved, and is
     * redrawn in both views. Only the last entry is checked.
     */
    private void refreshWaveform() {
        playSoundView.setTimeList(duration / 10);
        markView.setTimeList(duration / 10);
        playTimeText.setText(TimeFormat.format(0));
        totalTimeText.setText(TimeFormat.format(duration));
        playSeekBar.setMax(duration);
        playSeekBar.setProgress(0);
        centerLineView.setVisibility(View.VISIBLE);
        playSoundView.setVisibility(View.VISIBLE);
        markView.setVisibility(View.VISIBLE);
        if (!markList.isEmpty()) {
            MarkEntity lastMark = markList.get(markList.size() - 1);
            if (lastMark.getTime() > duration) {
                lastMark.setTime(duration);
                saveMarks();
                playSoundView.setMarkEntity(markList);
                markView.setMarkEntity(markList);
            }
        }
    }

    /**
     * Any pause of the screen pauses audio. The player and the progress handler are torn down here
     * only when the activity is finishing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (playState == 1) {
            pausePlayback();
        }
        if (isFinishing()) {
            stopPlayback();
            stopHandler();
        }
    }

    /**
     * Cycles a counter kept in preferences. Counts 0 to 3 only load the banner and add one; at 4
     * the counter resets to 0 and the banner is shown, so every fifth call shows it.
     */
    private void showOrLoadBannerAd() {
        int showBannerNumber = preferences.getInt("show_banner_number", 0);
        if (showBannerNumber == 4) {
            preferences.edit().putInt("show_banner_number", 0).apply();
            showBannerAd();
        } else {
            preferences.edit().putInt("show_banner_number", showBannerNumber + 1).apply();
            loadBannerAd();
        }
    }

    /**
     * fileInfo comes from the "fileInfo" serializable extra, and the record lookup that follows
     * matches on its path.
     */
    private void loadIntentData() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        fileInfo = (AudioFile) getIntent().getSerializableExtra("fileInfo");
        loadRecordEntity();
    }

    /**
     * Without a row, both cached values are null, so the waveform is computed and the mark list
     * starts empty.
     */
    private void loadRecordEntity() {
        recordEntity = findRecordEntity();
        if (recordEntity != null) {
            storageVolume = recordEntity.getStorageVolume();
            markData = recordEntity.getMarkData();
        } else {
            storageVolume = null;
            markData = null;
        }
    }

    /**
     * The order matters. The intent data must load before the toolbar title, marks and audio that
     * read it.
     */
    private void initAll() {
        loadIntentData();
        initToolbar();
        initSeekBar();
        showOrLoadBannerAd();
        //Listener
        markButton.setOnClickListener(this::onMarkClick);
        markListButton.setOnClickListener(this::onMarkListClick);
        speedButton.setOnClickListener(this::showSpeedMenu);
        playButton.setOnClickListener(this::onPlayClick);
        volumeButton.setOnClickListener(this::showVolumePopup);
        // Both callbacks are posted through progressHandler, so they run on the main thread and
        // stop once stopHandler has nulled it.
        playSoundView.setProgressListener(new PlaySoundRecordView.ProgressListener() {
            @Override
            public void onProgress(float sec) {
                if (progressHandler != null) {
                    progressHandler.post(() -> {
                        updatePlayTime(sec);
                    });
                }
            }

            @Override
            public void onMarkMatch(boolean match) {
                if (progressHandler != null) {
                    // A match means the playhead sits on a mark, so adding another mark there is
                    // blocked.
                    progressHandler.post(() -> setMarkButtonEnabled(!match));
                }
            }
        });
        playSoundView.setOnScrollListenerCallback(new PlaySoundRecordView.ScrollCallback() {
            @Override
            public void onScrollStarted(int position) {
                atEnd = false;
                playPosition = position;
                if (playState == 1) {
                    resumeAfterScroll = true;
                    pauseMediaPlayer();
                }
                playSeekBar.setProgress(position);
            }

            @Override
            public void onScrolled(int dx, int dy, int absX, int absY) {

            }

            @Override
            public void onScrollIdle() {
                // A scroll that ends within 10 ms of the duration rewinds to 0 instead of resuming
                // playback, matching the seek-bar handler.
                if (playPosition < duration - 10) {
                    if (resumeAfterScroll) {
                        resumeAfterScroll = false;
                        startPlayback();
                    }
                } else {//拖到结尾
                    atEnd = true;
                    playButton.setImageResource(R.drawable.ic_home_record_pause);
                    playPosition = 0;//revert to starting point
                }
            }
        });

        // With no stored marks, the list button starts disabled, and onMarkAdded enables it.
        if (!TextUtils.isEmpty(markData)) {
            parseMarks();
        } else {
            markListButton.setEnabled(false);
            markListButton.setAlpha(0.5f);
        }
        loadAudioData();//加载数据
        // Registered here and unregistered in onDestroy. The filter takes two actions, but
        // onReceive acts only on the volume change.
        volumeReceiver = new VolumeChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.soundrecorder.broadcast_three");
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(volumeReceiver, filter);
    }

    private void findViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbarMoreView = findViewById(R.id.v_toolbar_more);
        scrollView = findViewById(R.id.sv_sound_spectrum);
        playSoundView = findViewById(R.id.play_sound_view);
        markView = findViewById(R.id.play_record_mark_view);
        centerLineView = findViewById(R.id.lv_center_line);
        playTimeText = findViewById(R.id.tv_play_time);
        totalTimeText = findViewById(R.id.tv_total_time);
        playSeekBar = findViewById(R.id.play_seek_bar);
        markButton = findViewById(R.id.iv_mark);
        markListButton = findViewById(R.id.iv_mark_list);
        playButton = findViewById(R.id.iv_play);
        speedButton = findViewById(R.id.iv_play_speed);
        volumeButton = findViewById(R.id.iv_play_volume);
    }

    /**
     * Below API 33, either write or read storage permission is enough; from 33 on,
     * READ_MEDIA_AUDIO is needed. When the permission is missing, it requests it with code 102 and
     * returns false, and the caller's action continues from onRequestPermissionsResult.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT < 33) {
            int storagePermission1 = ContextCompat.checkSelfPermission(PlaySoundRecordActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int storagePermission2 = ContextCompat.checkSelfPermission(PlaySoundRecordActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (storagePermission1 == PackageManager.PERMISSION_GRANTED || storagePermission2 == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(PlaySoundRecordActivity.this, PermissionConstants.storagePermissions, 102);
            }
        } else {
            int mediaPermission = ContextCompat.checkSelfPermission(PlaySoundRecordActivity.this, Manifest.permission.READ_MEDIA_AUDIO);
            if (mediaPermission == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(PlaySoundRecordActivity.this, PermissionConstants.mediaAudioPermissions, 102);
            }
        }
        return false;
    }

    /**
     * True when no mark lies within 1000 ms of playPosition. For example, a mark at 5000 blocks
     * positions 4001 to 5999.
     */
    final boolean isNoMarkNearby() {
        for (int i = 0; i < markList.size(); i++) {
            if (Math.abs(markList.get(i).getTime() - playPosition) < 1000) {
                return false;
            }
        }
        return true;
    }

    /**
     * Strips a 4-character extension such as ".m4a". For names whose format is 3gpp, it strips 5
     * characters instead, so "memo.3gpp" gives "memo".
     */
    private void cropAudio() {
        if (playState == 1) {
            pausePlayback();
        }
        String fileName = fileInfo.name.substring(0, fileInfo.name.length() - 4);
        if (fileInfo.name.contains("3gpp") && AudioFileManager.getFormatName(fileInfo.name).equals("3gpp")) {
            fileName = fileInfo.name.substring(0, fileInfo.name.length() - 5);
        }
        CutterActivity.Companion.start(this, fileName, fileInfo.path);
    }

    /**
     * Runs on the main thread after addMark. The mark button stays disabled because the playhead
     * now sits on the new mark.
     */
    private void onMarkAdded() {
        if (!markListButton.isEnabled()) {
            markListButton.setEnabled(true);
            markListButton.setAlpha(1f);
        }
        setMarkButtonEnabled(false);
        playSoundView.setMarkEntity(markList);
        markView.setMarkEntity(markList);
    }//调用addMark之后添加的逻辑

    /**
     * Runs on a worker thread from onMarkClick. It picks the lowest unused number for the mark
     * name, e.g. with _1 and _3 taken it uses _2. At the end it uses the full duration, otherwise
     * playPosition. The database is written before the UI is refreshed on the main thread. Quick
     * taps run one worker after another, so each mark gets its own number.
     */
    private synchronized void addMark() {
        int index = 1;
        for (int i1 = 1; i1 < 1000000; i1++) {
            String indexName = getString(R.string.mark) + "_" + i1;
            boolean pass = true;
            for (int i2 = 0; i2 < markList.size(); i2++) {
                MarkEntity mark = markList.get(i2);
                if (Objects.equals(mark.getName(), indexName)) {
                    pass = false;
                    break;
                }
            }
            if (pass) {
                index = i1;
                break;
            }
        }
        MarkEntity mark = new MarkEntity();
        mark.setName(getString(R.string.mark) + "_" + index);
        if (atEnd) {
            mark.setTime(duration);
        } else {
            mark.setTime((int) playPosition);
        }
        // Appended before saveMarks, so the saved text includes the new mark.
        markList.add(mark);
        saveMarks();
        runOnUiThread(PlaySoundRecordActivity.this::onMarkAdded);
    }

    private void onMarkClick(View view) {
        new Thread(this::addMark).start();
    }

    /**
     * Passes the shared markList and the database row to the dialog. Its edits come back through
     * MarkListCallback.
     */
    private void onMarkListClick(View view) {
        MarkListDialog markListDialog = new MarkListDialog(this, recordEntity, markList,
                new MarkListCallback(this));
        markListDialog.show();
    }

    /**
     * While playing, a tap pauses. Otherwise, at the end it stops, rewinds the view and resets to
     * 0. Before the end, a player that exists but is not playing gets state 2, so startPlayback
     * resumes it at playPosition instead of building a new one.
     */
    private void onPlayClick(View view) {
        if (!ClickThrottle.isRapidClickWithin(300L)) {
            if (playState == 1) {
                pausePlayback();
            } else {
                if (atEnd) {//在终点
                    playSoundView.setDefaultScaleValue(0);
                    stopPlayback();
                    playPosition = 0;
                    atEnd = false;
                }
                if (playPosition < duration - 10) {
                    if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        setPlayState(2);
                    }
                }
                startPlayback();
                playButton.setImageResource(R.drawable.ic_home_record_play);
            }
        }
    }

    private void showVolumePopup(View v) {
        if (volumePopup != null) {
            volumePopup = null;
        }
        // A new popup is built on each tap. VolumeChangeReceiver updates it while it is showing.
        volumePopup = new VolumePopup(this, audioManager);
        volumePopup.show(v, volumeButton.getHeight());
    }

    private void updateProgressFromAnimator(ValueAnimator animator) {
        // The animated value is the playback position in ms.
        playSeekBar.setProgress((Integer) animator.getAnimatedValue());
        updateScale((Integer) animator.getAnimatedValue());
    }

    private void showPlaybackStopped() {
        playButton.setImageResource(R.drawable.ic_home_record_pause);
        PlayerStateHelper.onPlaybackStopped(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before the layout is inflated, so the views take its attributes.
        loadThemeSetting();
        applyTheme();
        setContentView(R.layout.activity_play_sound_record);
        findViews();
        initAll();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 136 is the request code from requestWriteSettings. The ringtone is applied only if
        // writing is now allowed.
        if (requestCode == 136) {
            if (Settings.System.canWrite(getApplicationContext())) {
                applyRingtone(PlaySoundRecordActivity.this);
            }
        }
    }

    @Override
    public void onPlayerReady() {

    }

    @Override
    public void onPlayerStopped() {

    }

    @Override
    public void onPlayerInterrupted() {
        // Interruptions pause only an active session.
        if (playState == 1) {
            pausePlayback();
        }
    }

    private VolumeChangeReceiver volumeReceiver = null;

    /**
     * Keeps an open volume popup in step with the music stream level when the system volume
     * changes.
     */
    private class VolumeChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "android.media.VOLUME_CHANGED_ACTION")) {
                if (volumePopup != null && volumePopup.isShowing()) {
                    int originVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    volumePopup.setVolume(originVolume);
                }
            }
        }
    }
}
