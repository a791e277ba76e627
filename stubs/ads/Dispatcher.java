/*
 * Stand-in for the maker's ad dispatcher (ads.Dispatcher) as the cutter's saved sheet calls it:
 * no ad, gift or "more apps" page is loaded or shown; no interstitial is ever ready.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;

public class Dispatcher {
    private static final Dispatcher INSTANCE = new Dispatcher();

    public static Dispatcher getInstance() {
        return INSTANCE;
    }

    public AdController createAdController() {
        return new AdController();
    }

    public static class AdController {
        public void attachGiftView(Activity activity, View view) {
        }

        public void detachGiftView(View view) {
        }

        public void loadBanner(Fragment fragment, Activity activity, ViewGroup container) {
        }

        public void destroyBanner(Fragment fragment, Activity activity, ViewGroup container) {
        }

        public void initAds(Activity activity) {
        }

        public void openGift(Activity activity) {
        }

        public void openMoreApps(Activity activity) {
        }

        public void onSavedItemReady(Context context, long id) {
        }

        public void updateSavedItem(Context context, long id, String title, String path) {
        }

        public boolean isInterstitialReady() {
            return false;
        }

        public Boolean isBannerHidden() {
            return false;
        }
    }
}
