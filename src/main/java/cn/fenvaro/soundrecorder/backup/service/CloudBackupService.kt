/*
 * A foreground service that runs a full cloud backup and shows its progress in a status-bar
 * notification, driven by three intent actions. The backup-all action starts a coroutine on the IO
 * dispatcher that calls BackupManager.backupAll. Each progress callback becomes a 0..1 fraction
 * posted on EventBus and a refreshed foreground notification with id 2. The cancel action sets
 * cancelled and asks BackupManager to cancel. The cancelled and cancelNotified flags are shared
 * between that action, the backup callbacks and the catch block to decide when a cancel message is
 * posted. CloudBackupStateEvent(true) is posted when the notification is shown, and false on
 * destroy.
 */
package cn.fenvaro.soundrecorder.backup.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import cloudbackup.BackupManager
import cn.fenvaro.soundrecorder.R
import events.BackupCompleteEvent
import event.CloudBackupProgressEvent
import event.CloudBackupStateEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * <p>A foreground service for running cloud backup tasks that shows notifications in the status bar.</p>
 */
class CloudBackupService : LifecycleService() {
    /**
     * Set only on API 26 and later, in createNotificationChannel; on older versions it stays null
     * and the cancel in stopBackupService does nothing.
     */
    private var notificationManager: NotificationManager? = null
    /**
     * Holds the latest backup coroutine; another backup-all intent overwrites it.
     */
    private var backupJob: Job? = null
    /**
     * Last fraction done, in 0..1; it is also reused in the failure message.
     */
    private var progress = 0f
    /**
     * Written by the cancel action on the main thread and read by the backup coroutine; reset at
     * the start of each run.
     */
    private var cancelled = false
    /**
     * Whether a cancel message has already been posted for the current run.
     */
    private var cancelNotified = false

    companion object {
        /**
         * The three action strings must match the branches in onStartCommand.
         */
        fun createCancelIntent(context: Context): Intent {
            return Intent(context, CloudBackupService::class.java)
                .setAction("cancel_cloud_backup")
        }

        fun createBackupAllIntent(context: Context): Intent {
            return Intent(context, CloudBackupService::class.java)
                .setAction("cloud_backup_all")
        }

        fun createShowNotificationIntent(context: Context): Intent {
            return Intent(context, CloudBackupService::class.java)
                .setAction("show_cloud_backup_notification")
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        with(EventBus.getDefault()) {
            post(CloudBackupStateEvent(false))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky service restarted by the system gets a null intent; it returns here without
        // stopping.
        if (intent == null) {
            return super.onStartCommand(null, flags, startId)
        }
        val action = intent.action
        when (action) {
            "cancel_cloud_backup" -> {
                // Set before cancelling so that progress callbacks arriving afterwards are
                // ignored.
                cancelled = true
                with(EventBus.getDefault()) {
                    // Progress 0 with a please-wait message; the final cancel message comes later
                    // with progress -1.
                    post(CloudBackupProgressEvent(0f, getString(R.string.canceling_wait)))
                }
                BackupManager.getInstance(application).cancel()
                return START_STICKY
            }
            "cloud_backup_all" -> {
                // Runs on the IO dispatcher inside lifecycleScope, so the job is also cancelled
                // when the service is destroyed.
                backupJob = lifecycleScope.launch(Dispatchers.IO) {
                    cancelled = false
                    try {
                        BackupManager.getInstance(application).backupAll(
                            progress = { message, progress, max ->
                                if (cancelled) {
                                    // Late callbacks after a cancel post no event and do not
                                    // update the notification.
                                    return@backupAll
                                } else {
                                    // Example: progress 3 of max 12 gives 0.25.
                                    this@CloudBackupService.progress = 1f * progress / max
                                }
                                with(EventBus.getDefault()) {
                                    post(CloudBackupProgressEvent(this@CloudBackupService.progress, message))
                                    // Calling startForeground again with the same id 2 replaces
                                    // the shown notification. A max of 0 makes the bar
                                    // indeterminate.
                                    createNotification(
                                        message,
                                        progressMax = max,
                                        progress = progress,
                                        indeterminate = max == 0
                                    ).let {
                                        // On Android 14 and later the data-sync service type is
                                        // passed to startForeground; older versions use the
                                        // two-argument form.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                            startForeground(
                                                2,
                                                it,
                                                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                                            )
                                        } else {
                                            startForeground(2, it)
                                        }
                                    }
                                }
                            },
                            cancel = {
                                if (!cancelNotified) {
                                    cancelNotified = true
                                }
                                with(EventBus.getDefault()) {
                                    // Uses -1 as progress, outside the 0..1 range of normal
                                    // updates, together with the cancel text.
                                    post(CloudBackupProgressEvent(-1f, getString(R.string.backup_cancel)))
                                }
                                stopBackupService()
                                backupJob?.cancel()
                            }
                        )
                        // backupAll can return normally after a cancel, so the cancel message is
                        // emitted here unless the cancel callback already emitted it.
                        if (cancelled) {
                            if (!cancelNotified) {
                                // Set so that the catch block below knows the message was already
                                // posted.
                                cancelNotified = true
                                with(EventBus.getDefault()) {
                                    post(CloudBackupProgressEvent(-1f, getString(R.string.backup_cancel)))
                                }
                            }
                        }
                    } catch (e: CancellationException) {
                        // Reached when backupJob or lifecycleScope is cancelled. After a user
                        // cancel, the message is posted only if not yet sent, and the flag is
                        // reset for the next run.
                        if (cancelled) {
                            if (cancelNotified) {
                                cancelNotified = false
                            } else {
                                with(EventBus.getDefault()) {
                                    post(CloudBackupProgressEvent(-1f, getString(R.string.backup_cancel)))
                                }
                            }
                        } else {
                            with(EventBus.getDefault()) {
                                // A cancellation without a user cancel, such as the service being
                                // destroyed, is reported as a failure with the last fraction.
                                post(CloudBackupProgressEvent(progress, getString(R.string.backup_failure_tip)))
                            }
                        }
                    }
                    // Still runs after a caught cancellation; a completion event goes out only if
                    // BackupManager reports it has finished.
                    if (BackupManager.getInstance(application).isFinished()) {
                        with(EventBus.getDefault()) {
                            post(BackupCompleteEvent())
                        }
                    }
                    stopBackupService()
                }
                return START_STICKY
            }
            "show_cloud_backup_notification" -> {
                // Runs on lifecycleScope's main dispatcher; the default notification shows an
                // indeterminate bar with empty sub text.
                lifecycleScope.launch {
                    with(EventBus.getDefault()) {
                        post(CloudBackupStateEvent(true))
                    }
                    createNotification().let {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            startForeground(
                                2,
                                it,
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                            )
                        } else {
                            startForeground(2, it)
                        }
                    }
                }
                return START_STICKY
            }
        }
        // An unknown action stops the service.
        stopBackupService()
        return super.onStartCommand(intent, flags, startId)
    }

    private fun createNotification(
        subText: String = "",
        progressMax: Int = 100,
        progress: Int = 0,
        indeterminate: Boolean = true
    ): Notification {
        // This channel id must match the one created in createNotificationChannel.
        return NotificationCompat.Builder(this, "cn.fenvaro.soundrecorder.backup.cloud.upload")
            .setSmallIcon(R.drawable.ic_cloud_upload_24)
            .setContentTitle(getString(R.string.backup_cloud))
            .setSubText(subText)
            .setProgress(progressMax, progress, indeterminate)
            .setOngoing(false)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setColor(Color.WHITE)
            .build()
    }

    private fun createNotificationChannel(context: Context) {
        // Notification channels exist only from API 26; below that, the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel(
                "cn.fenvaro.soundrecorder.backup.cloud.upload",
                "VoiceRecorder Cloud Backup Channel",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "VoiceRecorder Cloud Backup"
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager?.createNotificationChannel(this)
            }
        }
    }

    private fun stopBackupService() {
        // Removes the foreground notification and stops the service; the explicit cancel also
        // clears notification id 2 if it is still shown.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
        notificationManager?.cancel(2)
    }
}
