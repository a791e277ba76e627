/*
 * Makes a MediaStore audio item the default ringtone, notification or alarm sound. Each id-based
 * call builds the content URI and hands it to the matching Uri call, which passes a
 * RingtoneManager type to setDefaultRingtone. That method writes the default only when the app may
 * change system settings. Otherwise it shows a dialog that only its buttons can close, and its OK
 * opens the system screen for granting that permission; the default is not set during that call.
 */
package audio.cutter

import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.fenvaro.basscutter.R

object RingtoneHelper {
    fun setRingtone(context: Context, audioId: Long) {
        val ringtoneUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId)
        setRingtoneUri(context, ringtoneUri)
    }

    fun setNotificationSound(context: Context, audioId: Long) {
        val ringtoneUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId)
        setNotificationUri(context, ringtoneUri)
    }

    fun setAlarmSound(context: Context, audioId: Long) {
        val ringtoneUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId)
        setAlarmUri(context, ringtoneUri)
    }

    /**
     * A successful write shows the toast for its type, while a failed one is only printed and
     * shows no toast.
     */
    private fun setDefaultRingtone(context: Context, type: Int, data: Uri) {
        if (!Settings.System.canWrite(context)) {
            AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(R.string.ringtone_permission_msg)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { dialog, which -> openWriteSettings(context, dialog, which) }
                .show()
        } else {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(context, type, data)
                when (type) {
                    RingtoneManager.TYPE_RINGTONE -> Toast.makeText(context, R.string.set_ringtone_success, Toast.LENGTH_SHORT).show()
                    RingtoneManager.TYPE_ALARM -> Toast.makeText(context, R.string.set_alarm_success, Toast.LENGTH_SHORT).show()
                    RingtoneManager.TYPE_NOTIFICATION -> Toast.makeText(context, R.string.set_notification_success, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The package URI opens the write-settings screen for this app; NEW_TASK lets a non-activity
     * context start it.
     */
    private fun openWriteSettings(context: Context, dialog: DialogInterface, which: Int) {
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
        intent.setData(Uri.parse("package:" + context.getPackageName()))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun setRingtoneUri(context: Context, data: Uri) {
        setDefaultRingtone(context, RingtoneManager.TYPE_RINGTONE, data)
    }

    fun setNotificationUri(context: Context, data: Uri) {
        setDefaultRingtone(context, RingtoneManager.TYPE_NOTIFICATION, data)
    }

    fun setAlarmUri(context: Context, data: Uri) {
        setDefaultRingtone(context, RingtoneManager.TYPE_ALARM, data)
    }
}
