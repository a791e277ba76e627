package net.fenvaro.android.xmlparser.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

/**
 * Stand-in for the maker's SDK cross-promotion helper: opens the other app when its launch intent
 * exists, else offers its store page.
 */
public class PromotionUtils {

    public static void openAppOrPromote(Activity activity, Intent launchIntent, String packageName,
                                        String channel, int iconRes, int titleRes, int descriptionRes) {
        if (launchIntent != null) {
            activity.startActivity(launchIntent);
            return;
        }
        new AlertDialog.Builder(activity).setIcon(iconRes).setTitle(titleRes).setMessage(descriptionRes)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName + "&referrer=" + channel))))
                .show();
    }
}
