package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import tools.audio.sound.voice.recorder.R;

/** Posts the recorder's ongoing notification (recording, paused, idle) on channel "channel_1". */
public class RecordNotifier {

    public static void showRecordingNotification(Context context, String time, int icon, int id, NotificationManager manager) {
        post(context, context.getString(R.string.notification_recording, time), icon, id, manager);
    }

    public static void showPausedNotification(Context context, String time, int icon, int id, NotificationManager manager) {
        post(context, context.getString(R.string.notification_paused, time), icon, id, manager);
    }

    public static void showIdleNotification(Context context, int icon, int id, NotificationManager manager) {
        post(context, context.getString(R.string.notification_idle), icon, id, manager);
    }

    private static void post(Context context, String text, int icon, int id, NotificationManager manager) {
        if (manager == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("channel_1", "sound meter", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, "channel_1");
        } else {
            builder = new Notification.Builder(context);
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(id, builder.setSmallIcon(icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .build());
    }
}
