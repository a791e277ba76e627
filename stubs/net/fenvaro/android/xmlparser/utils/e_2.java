package net.fenvaro.android.xmlparser.utils;

import android.app.Activity;
import android.content.Intent;

/** Stand-in for the maker's SDK helper e_2.e, the name its callers use for PromotionUtils.openAppOrPromote. */
public class e_2 {

    public static void e(Activity activity, Intent launchIntent, String packageName, String channel,
                         int iconRes, int titleRes, int descriptionRes) {
        PromotionUtils.openAppOrPromote(activity, launchIntent, packageName, channel, iconRes, titleRes, descriptionRes);
    }
}
