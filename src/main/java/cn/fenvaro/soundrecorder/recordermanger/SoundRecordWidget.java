/*
 * Draws the recorder's home-screen widget from RecorderService.recordState: a record page for idle
 * (0), recording (1) and paused (2), a delete confirmation page for 3, and a loading page after a
 * reset. Each button is a PendingIntent that starts RecorderService with an action_type code from
 * 100 to 105; the service acts on it and calls updateWidget back on the singleton. updateWidget
 * fills a new RemoteViews, picks the page and hands it to pushUpdate, which sends it to every
 * placed widget. showLoading pushes the loading page and checks back after two seconds.
 */
package cn.fenvaro.soundrecorder.recordermanger;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import cn.fenvaro.soundrecorder.activity.MainActivity;

import tools.audio.sound.voice.recorder.R;

/**
 * The system creates its own provider instances for broadcasts, and the service uses the
 * singleton. The RemoteViews is static, so showLoading changes the page that either pushed last.
 */
public class SoundRecordWidget extends AppWidgetProvider {

    /**
     * Built anew on each updateWidget, as a RemoteViews keeps every action set on it and one reused
     * for a whole session would grow until the update fails. Each state's page therefore sets all
     * it shows: its visibilities, images and button handlers.
     */
    private static RemoteViews views;
    /**
     * Created lazily by getInstance and used by RecorderService.
     */
    private static SoundRecordWidget instance;
    public static String ENTER_RECORDER_KEY = "enter_sound_recorder";

    public static SoundRecordWidget getInstance() {
        if (instance == null) {
            synchronized (SoundRecordWidget.class) {
                if (instance == null) {
                    instance = new SoundRecordWidget();
                }
            }
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The update_soundrecord_widget action is dropped here; every other action goes to the
        // standard provider dispatch, which calls onUpdate and the other callbacks.
        if (!intent.getAction().equals("update_soundrecord_widget")){
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Redraws from the service's static state, so a system-triggered update shows the current
        // page rather than the bare layout.
        updateWidget(context, RecorderService.recordState);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * 更新widget的状态
     */
    public void updateWidget(Context context, int state) {
        views = new RemoteViews(context.getPackageName(), R.layout.sound_recorder_widget_layout);
        // State 3 gets the confirmation page; every other value goes through showStateControls.
        if (state == 3) {
            showDeleteControls(context);       //确认删除了录制的对话框
        } else {
            showStateControls(context, state); //显示各种录制状态下的页面，如果处于空闲状态，停止录制或者处于暂停状态
        }
        Intent switchIntent = new Intent(context, MainActivity.class);
        switchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        switchIntent.putExtra(ENTER_RECORDER_KEY, true);
        // The main area opens MainActivity with ENTER_RECORDER_KEY set; it is attached after
        // either page is built, so both pages have it.
        PendingIntent intentForMainIcon = PendingIntent.getActivity(context, 1,
                switchIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.sound_recorder_widget, intentForMainIcon);
        pushUpdate(context, views);
    }

    /**
     * 显示各种录制状态下的页面
     */
    private void showStateControls(Context context, int state) {
        // The three pages share one layout, so each draw hides the other two by visibility.
        views.setViewVisibility(R.id.sound_recorder_widget_ll_delete, View.GONE);             //删除录制页面不可见
        views.setViewVisibility(R.id.sound_recorder_widget_ll_no_audio_files, View.GONE);     //加载页面不可见
        views.setViewVisibility(R.id.sound_recorder_widget_ll_record, View.VISIBLE);          //正常录制页面可见
        if (state == 1) {   //如果处于正在录制的状态
            showRecordingControls(context);    //显示录制正常页面
        } else if (state == 0 || state == 2) {          //如果处于空闲或者暂停状态，
            if (state == 0) {
                // Idle: delete and finish show disabled images, and a null PendingIntent clears
                // their clicks, so only the record button responds.
                views.setImageViewResource(R.id.sound_recorder_widget_iv_record_delete, R.drawable.widget_button_stop_off);
                views.setOnClickPendingIntent(R.id.sound_recorder_widget_iv_record_delete, null);
                views.setImageViewResource(R.id.sound_recorder_widget_iv_record_finish, R.drawable.button_no_finish);
                views.setOnClickPendingIntent(R.id.sound_recorder_widget_iv_record_finish, null);
                views.setImageViewResource(R.id.sound_recorder_widget_iv_microphone, R.drawable.widget_mikefeng_finish);
            } else {
                views.setImageViewResource(R.id.sound_recorder_widget_iv_microphone, R.drawable.widget_mikefeng_pause);
                // Paused keeps finish and delete working, as the recording page set them.
                showFinishControls(context);
            }
            // Idle and paused both show the record image and send 100; the service treats 100 as a
            // first start from idle and a resume from paused.
            views.setImageViewResource(R.id.sound_recorder_widget_iv_record_operation, R.drawable.button_recording);
            Intent clickIntent = new Intent(context, RecorderService.class);
            clickIntent.putExtra("action_type", 100);
            int sdk = android.os.Build.VERSION.SDK_INT;
            // Each button uses its own request code (1 to 7 in this class). Intents to the same
            // service differ only in extras, which PendingIntent matching ignores, so a shared
            // code would give every button one PendingIntent, and with FLAG_IMMUTABLE on S and
            // later its extras would not be replaced.
            PendingIntent pendingIntent = PendingIntent.getService(context, 4,
                    clickIntent, sdk < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.sound_recorder_widget_iv_record_operation, pendingIntent);
        }
    }

    /**
     * 显示删除页面
     */
    private void showDeleteControls(Context context) {
        views.setViewVisibility(R.id.sound_recorder_widget_ll_record, View.GONE);             //原来的录制页面不可见
        views.setViewVisibility(R.id.sound_recorder_widget_ll_no_audio_files, View.GONE);     //加载页面不可见
        views.setViewVisibility(R.id.sound_recorder_widget_ll_delete, View.VISIBLE);            //显示删除页面

        Intent intentOne = new Intent(context, RecorderService.class);
        intentOne.putExtra("action_type", 104);
        int sdk = android.os.Build.VERSION.SDK_INT;
        // Cancel sends 104, which goes back to the paused page; confirm sends 105, which stops the
        // recording without saving it.
        PendingIntent pendingIntentOne = PendingIntent.getService(context, 2,
                intentOne, sdk < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.sound_recorder_widget_iv_delete_return, pendingIntentOne);  //删除录制页面取消按钮监听

        Intent intentTwo = new Intent(context, RecorderService.class);
        intentTwo.putExtra("action_type", 105);
        PendingIntent pendingIntentTwo = PendingIntent.getService(context, 3,
                intentTwo, sdk < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.sound_recorder_widget_iv_delete_ok, pendingIntentTwo); //删除录制页面确认按钮监听
    }

    /**
     * 显示录制正常页面
     */
    private void showRecordingControls(Context context) {
        views.setImageViewResource(R.id.sound_recorder_widget_iv_microphone, R.drawable.widget_mikefeng_recording);
        views.setImageViewResource(R.id.sound_recorder_widget_iv_record_operation, R.drawable.widget_button_stop);
        Intent clickIntent = new Intent(context, RecorderService.class);
        // While recording, the operation button shows the stop image and sends 101, which pauses.
        clickIntent.putExtra("action_type", 101);
        int sdk = android.os.Build.VERSION.SDK_INT;
        PendingIntent pendingIntent = PendingIntent.getService(context, 5,
                clickIntent, sdk < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.sound_recorder_widget_iv_record_operation, pendingIntent);
        showFinishControls(context);
    }

    /**
     * 设置完成按钮和删除按钮
     */
    private void showFinishControls(Context context) {
        // Enables finish (102, save the file) and delete (103, open the confirmation page); both
        // the recording and paused pages call this.
        views.setImageViewResource(R.id.sound_recorder_widget_iv_record_finish, R.drawable.button_no_finish_on);
        Intent finishClickIntent = new Intent(context, RecorderService.class);
        finishClickIntent.putExtra("action_type", 102);
        int sdk = android.os.Build.VERSION.SDK_INT;
        PendingIntent finishPendingIntent = PendingIntent.getService(context, 6,
                finishClickIntent, sdk < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.sound_recorder_widget_iv_record_finish, finishPendingIntent);

        views.setImageViewResource(R.id.sound_recorder_widget_iv_record_delete, R.drawable.widget_button_stop_on);
        Intent deleteClickIntent = new Intent(context, RecorderService.class);
        deleteClickIntent.putExtra("action_type", 103);
        PendingIntent deletePendingIntent = PendingIntent.getService(context, 7,
                deleteClickIntent, sdk < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.sound_recorder_widget_iv_record_delete, deletePendingIntent);
    }

    /**
     * 显示未加载完成界面
     */
    public void showLoading(Context context) {
        // Unlike updateWidget, this keeps the current views when one exists and only changes the
        // visibilities to show the loading page.
        if (views == null) {
            views = new RemoteViews(context.getPackageName(), R.layout.sound_recorder_widget_layout);
        }
        views.setViewVisibility(R.id.sound_recorder_widget_ll_record, View.GONE);          //正常录制页面不可见
        views.setViewVisibility(R.id.sound_recorder_widget_ll_delete, View.GONE);          //删除录制的页面不可见
        views.setViewVisibility(R.id.sound_recorder_widget_ll_no_audio_files, View.VISIBLE);//加载页可见

        pushUpdate(context, views);    //触发更新widget
        // Handler() binds to the calling thread's Looper; after 2000 ms the widget is redrawn only
        // if the state is still idle.
        new Handler().postDelayed(() -> refreshIfStopped(context),
                2000);
    }

    /**
     * 如果处于空闲状态，刷新widget
     */
    private void refreshIfStopped(Context context) {
        // If recording started in the meantime, the service's own state handling has already
        // redrawn the widget, so nothing is done.
        if (RecorderService.recordState == 0) {
            updateWidget(context, RecorderService.recordState);
        }
    }

    /**
     * 触发更新widget
     */
    public void pushUpdate(Context context, RemoteViews views) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        try {
            // The ComponentName covers every placed instance of this provider, so all get the same
            // views; a failure is printed and the widget keeps its last content.
            appWidgetManager.updateAppWidget(new ComponentName(context, getClass()), views);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
