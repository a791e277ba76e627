/*
 * Launches an activity behind an interstitial ad. The ad helper is asked to show an ad, and
 * navigation then runs from the listener's close callback when an ad is showing. When the helper
 * reports that nothing is showing, navigation runs at once instead, so the start call happens on
 * exactly one of the two paths.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;

import com.fenvaro.promotion.ads.helper.AdsHelper;

import ads.AdListener;

public class AdGatedLauncher {

    /**
     * Navigation waits for onAdClosed when showInterstitial returns true; onAdShown does nothing.
     */
    public static void startWithAd(Activity activity, Intent intent) {
        boolean adShowing = AdsHelper.getInstance(activity.getApplication())
                .showInterstitial(activity, "", true, new AdListener() {
                    @Override public void onAdShown() { }
                    @Override public void onAdClosed() {
                        activity.startActivity(intent);
                    }
                });
        // When no ad is shown, navigate immediately.
        if (!adShowing) {
            activity.startActivity(intent);
        }
    }

    /**
     * Uses the same gate as startWithAd, but starts the destination for a result, so the caller's
     * onActivityResult receives requestCode.
     */
    public static void startForResultWithAd(Activity activity, Intent intent, int requestCode) {
        boolean adShowing = AdsHelper.getInstance(activity.getApplication())
                .showInterstitial(activity, "", true, new AdListener() {
                    @Override public void onAdShown() { }
                    @Override public void onAdClosed() {
                        activity.startActivityForResult(intent, requestCode);
                    }
                });
        if (!adShowing) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Passes straight through to startForResultWithAd.
     */
    public static void launchForResult(Activity activity, Intent intent, int requestCode) {
        startForResultWithAd(activity, intent, requestCode);
    }
}
