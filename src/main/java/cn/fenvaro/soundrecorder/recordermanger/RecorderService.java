/*
 * Runs audio recording in the background and keeps the home-screen widget, a status notification
 * and a broadcast in step with it. onStartCommand reads an action_type extra: widget button codes
 * 100 to 105 drive the RecorderManager, while codes 200 to 203 store a new state in the static
 * recordState and redraw the widget. The recorder reports back through onProgress, which posts the
 * recording, paused or idle notification under id 1. recordState is read directly by
 * SoundRecordWidget, and resetState falls back to idle when a command arrives with no recorder.
 */
package cn.fenvaro.soundrecorder.recordermanger;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import common.FileUtils;

import app.util.AudioDurationReader;
import app.util.RecordNotifier;
import app.util.TimeFormat;

import tools.audio.sound.voice.recorder.R;

public class RecorderService extends Service implements RecorderManager.ProgressListener {
    private NotificationManager notificationManager;
    private SoundRecordWidget widget;
    /**
     * Whole seconds from the last progress report in state 1; onProgress compares it with the new
     * value so the notification is re-posted at most once per second.
     */
    private long totalSecond;
    /**
     * Text in mm:ss form built from totalSecond; it stays null until the first progress report in
     * state 1 and is reused by the paused notifications.
     */
    private String stringTotalSeconds;
    public RecorderManager recorder;

    private String recordDirectory;
    /**
     * Set by resetState so that it runs only once, and set back to false by a 200 report.
     */
    private boolean isClear = false;  //判断widget是否已经清空了
    /**
     * Static so SoundRecordWidget can read it directly: 0 idle, 1 recording, 2 paused, 3 delete
     * confirmation page.
     */
    public static int recordState = 0;   //录制状态
    public SharedPreferences sharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        widget = SoundRecordWidget.getInstance();    //初始化widget
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);  //初始化sharedPreferences
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the recorder and clears its recording callback before dropping the reference.
        if (recorder != null) {
            recorder.releaseResources();
            recorder.setRecordingCallback(null);
            recorder = null;
        }
    }

    /**
     * Intents without extras or without action_type are ignored; unknown codes fall to the empty
     * default.
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("action_type")) {
                int actionType = extras.getInt("action_type", 0);
                switch (actionType) {
                    case 100:               //开始录制,true表示第一次录制
                        // Skipped while already recording. From idle (0) isFirst is true; from
                        // paused (2) or the delete page (3) it is false, so the directory and
                        // foreground setup are not repeated.
                        if (recordState != 1) {
                            startRecording(recordState == 0);
                        }
                        break;
                    case 101:               //暂停录制
                        if (recorder != null) {
                            recorder.pauseRecording(true);    //true表示暂停录制
                            sendStateBroadcast(101);
                        } else {
                            // With no recorder there is nothing to pause, so the widget is reset
                            // to idle and receivers get state 0; cases 102 to 105 use the same
                            // fallback.
                            resetState();
                            sendStateBroadcast(0);
                        }
                        break;
                    case 102:                 //结束录制
                        if (recorder != null) {
                            // File name is the filename_prefix preference (default MyRec), an
                            // underscore and a timestamp, with the suffix for the current format.
                            String recordPath = AudioDurationReader.buildFilePath(sharedPreferences.getString("filename_prefix", "MyRec")
                                    + "_" + TimeFormat.getTimestamp(), AudioDurationReader.getSuffixName(this), false);
                            recorder.stopRecording(true, recordPath);   //true表示点击finish按钮保存录制文件，false表示删除录制
                            sendStateBroadcast(102);
                        } else {
                            resetState();
                            sendStateBroadcast(0);
                        }
                        break;
                    case 103:                 //点击widget的删除按钮，显示确认删除页面
                        if (recorder != null) {
                            // Unlike 101, this sets state 3 and redraws the widget itself, so the
                            // confirmation page appears without waiting for a state report.
                            recorder.pauseRecording(false);
                            recordState = 3;
                            widget.updateWidget(this, 3);
                            sendStateBroadcast(103);
                        } else {
                            resetState();
                            sendStateBroadcast(0);
                        }
                        break;
                    case 104: //点击widget的取消删除按钮，回到暂停页面
                        if (recorder != null) {
                            // Cancelling only turns the page back to paused; the recorder is not
                            // called.
                            recordState = 2;
                            widget.updateWidget(this, 2);
                            sendStateBroadcast(104);
                        } else {
                            resetState();
                            sendStateBroadcast(0);
                        }
                        break;
                    case 105: //点击widget的确认删除按钮，停止录制
                        if (recorder != null) {
                            recorder.stopRecording(false, null);   //false表示删除录制
                            sendStateBroadcast(105);
                        } else {
                            resetState();
                            sendStateBroadcast(0);
                        }
                        break;
                    case 200:   //正在录制，1
                        recordState = 1;
                        widget.updateWidget(this, 1);
                        // Re-arms resetState so a later command that finds no recorder can reset
                        // the widget again.
                        if (isClear) {
                            isClear = false;
                        }
                        break;
                    case 201:   //暂停录制，2
                        recordState = 2;
                        widget.updateWidget(this, 2);
                        break;
                    case 202:   //空闲状态，0
                        recordState = 0;
                        widget.updateWidget(this, 0);
                        break;
                    case 203:   //确认删除录制，3
                        recordState = 3;
                        widget.updateWidget(this, 3);
                        break;
                    default:
                        break;
                }
            }
        }
        // Returns the default start mode of Service.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 发送录制状态的通知消息
     */
    private void sendStateBroadcast(int state) {
        try {
            // Receivers read the is_change_ui extra: the command code just handled, or 0 after a
            // reset.
            Intent intent = new Intent("com.android.soundrecorder.broadcast_three");
            intent.putExtra("is_change_ui", state);
            sendBroadcast(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * 定义recorderBinder类
     */
    public class RecorderBinder extends Binder {
        /**
         * Lets a bound client reach this instance, including its public recorder field.
         */
        public RecorderService getService() {
            return RecorderService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind, but every one returns this same service.
        return new RecorderBinder();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the night-mode bits are checked; on a switch to either mode the paused or idle
        // notification is posted again, while in state 1 the next onProgress tick re-posts it.
        switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                if (recordState == 2) {
                    RecordNotifier.showPausedNotification(this, stringTotalSeconds, R.drawable.stat_sys_call_record_full,
                            1, notificationManager);
                } else if (recordState == 0) {
                    RecordNotifier.showIdleNotification(this, R.drawable.stat_sys_call_record,
                            1, notificationManager);
                }
                break;
        }
    }

    /**
     * 启动录制
     */
    private void startRecording(boolean isFirst) {
        // Without microphone permission it returns silently: no notification, no recorder and no
        // state change.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        this.recordDirectory = AudioDurationReader.getRecordDirectory(this);
        if (isFirst) {
            AudioDurationReader.createDirectory(recordDirectory);     //创建录制目录
            Notification.Builder notificationBuilder;
            int sdk = Build.VERSION.SDK_INT;
            // The channel and startForeground are set up only on Android O and later, and only on
            // a first start; id 1 is also used by every later notification and by the cancel in
            // stopForegroundService, so those replace this one.
            if (sdk >= Build.VERSION_CODES.O) {
                notificationBuilder = new Notification.Builder(this, "channel_1");
                notificationBuilder.setChannelId("channel_1");
                NotificationChannel channel = new NotificationChannel("channel_1", "sound meter",
                        NotificationManager.IMPORTANCE_LOW);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            } else {
                notificationBuilder = new Notification.Builder(this);
            }
            if (sdk >= Build.VERSION_CODES.O) {
                startForeground(1, notificationBuilder.build());
            }
        }
        // Builds the recorder on demand and registers this service as its progress listener.
        if (recorder == null)
            getRecorder();
        String recordType = sharedPreferences.getString("pref_key_record_type",
                "audio/amr");
        // amr and 3gpp pass the same first argument 3, mp3 passes 1; any other stored value starts
        // no recording.
        if ("audio/amr".equals(recordType)) {
            recorder.startRecording(3, AudioDurationReader.getSuffixName(this), true);
        } else if ("audio/3gpp".equals(recordType)) {
            recorder.startRecording(3, AudioDurationReader.getSuffixName(this), true);
        } else if ("audio/mp3".equals(recordType)) {
            recorder.startRecording(1, AudioDurationReader.getSuffixName(this), true);
        }

    }

    @Override
    public void onProgress(int recordState, long progress) {
        if (recordState == 1) {   //处于录制状态
            long oldTotalSeconds = totalSecond;
            totalSecond = progress / 1000L;
            stringTotalSeconds = String.format("%02d:%02d", totalSecond / 60L,
                    totalSecond % 60L);   //得到字符串形式的录制时间
            // Progress can arrive several times a second; posting only on a changed second avoids
            // re-posting the same text.
            if (oldTotalSeconds != totalSecond) {   //录制时间发生了改变
                RecordNotifier.showRecordingNotification(this, stringTotalSeconds, R.drawable.stat_sys_call_record,
                        1, notificationManager);
            }
        } else if (recordState == 2) {   //处于暂停状态
            RecordNotifier.showPausedNotification(this, stringTotalSeconds, R.drawable.stat_sys_call_record_full,
                    1, notificationManager);
        } else if (recordState == 0) {   //录制结束
            RecordNotifier.showIdleNotification(this, R.drawable.stat_sys_call_record_full,
                    1, notificationManager);
        }
    }

    /**
     * 停止前台服务
     *
     * @param stopService true,停止服务，false，不停止服务
     */
    public void stopForegroundService(boolean stopService) {
        // FileUtils.release runs first; the notification is cancelled only when the manager was
        // obtained, and any exception is printed rather than thrown.
        try {
            FileUtils.release();
            if (notificationManager != null) {
                if (stopService) {
                    stopSelf();    //结束service
                }
                notificationManager.cancel(1);     //取消当前的notification
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置为空闲状态，widget恢复到初始界面
     */
    private void resetState() {
        // Later calls do nothing until a 200 report clears isClear. The service keeps running
        // because stopService is false; only the notification goes.
        if (!isClear) {  //widget尚未清空
            isClear = true;
            stopForegroundService(false);
            widget.showLoading(this);
            recordState = 0;  //初始化录制状态，在没有录制的时候，要重置状态为0，否则回不到UI的初始状态。
        }
    }

    /**
     * 获取录制的管理类
     */
    public RecorderManager getRecorder() {
        // Public, so any caller gets the same recorder until onDestroy clears the field.
        if (recorder == null) {
            recorder = new RecorderManager(this);
            recorder.setProgressListener(this);
        }
        return recorder;
    }
}
