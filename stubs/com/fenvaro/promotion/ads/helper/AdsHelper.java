package com.fenvaro.promotion.ads.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import ads.AdListener;

/**
 * Stand-in for the ads SDK's helper (banners, interstitials, app-open ads). There is no ad network:
 * banner containers stay empty and no interstitial is shown, so callers go straight on.
 */
public class AdsHelper {
    private static AdsHelper instance;

    public static synchronized AdsHelper getInstance(Application application) {
        if (instance == null) instance = new AdsHelper();
        return instance;
    }

    public void loadBanner(Context context, ViewGroup container) {
    }

    public void loadActivityBanner(Activity activity, ViewGroup container) {
    }

    public void showBanner(Activity activity, ViewGroup container) {
    }

    public void destroyBanner(ViewGroup container) {
        container.removeAllViews();
    }

    public void destroyActivityBanner(ViewGroup container) {
        container.removeAllViews();
    }

    /** The next return to the app shows no app-open ad; none is ever shown here. */
    public void skipAppOpenAdOnce() {
    }

    /** Returns whether an interstitial is shown; the listener's onAdClosed then follows. None is shown. */
    public boolean showInterstitial(Activity activity, String placement, boolean force, AdListener listener) {
        return false;
    }
}
