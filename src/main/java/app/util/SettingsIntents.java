package app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class SettingsIntents {

    /** The vendor's per-app permission page, or null when the device has none. */
    public static Intent getPermissionSettingsIntent(Activity activity) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR")
                .putExtra("extra_pkgname", activity.getPackageName());
        return intent.resolveActivity(activity.getPackageManager()) != null ? intent : null;
    }

    public static Intent getAppDetailsSettingsIntent(Activity activity) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
    }
}
