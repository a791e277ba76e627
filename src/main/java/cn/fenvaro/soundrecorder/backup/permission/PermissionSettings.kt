/*
 * Opens the system details screen for this app's package, taken from the activity, so the user can
 * grant denied permissions there by hand.
 */
package cn.fenvaro.soundrecorder.backup.permission

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object PermissionSettings {
    /** Opens this app's page of the system settings, where permissions can be granted. */
    fun open(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }
}
