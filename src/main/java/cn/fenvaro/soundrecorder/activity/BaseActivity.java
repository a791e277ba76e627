/*
 * Gives subclasses the default SharedPreferences and a banner slot in the fl_google_ad container,
 * and tears that banner down when the activity is destroyed. loadBannerAd and showBannerAd each
 * build a fresh LinearLayout holder inside the container and hand it to AdsHelper.
 * isActivityBanner records which of the two ran, so onDestroy calls the matching destroy method.
 * Both banner methods look the container up with findViewById, so a subclass calls them only after
 * setContentView.
 */
package cn.fenvaro.soundrecorder.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvaro.promotion.ads.helper.AdsHelper;

import net.fenvaro.android.xmlparser.utils.AdsUtils;

import tools.audio.sound.voice.recorder.R;

import promotion.AdsUtils2;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    protected SharedPreferences preferences = null;
    /**
     * True when the latest banner came from showBannerAd; onDestroy reads it to choose
     * destroyActivityBanner over destroyBanner.
     */
    private boolean isActivityBanner = false;
    public android.widget.FrameLayout adContainer;
    private android.widget.LinearLayout adView;

    public void loadBannerAd() {
        isActivityBanner = false;
        if (!AdsUtils2.isAdFree(this)) {
            adContainer = findViewById(R.id.fl_google_ad);
            // A new holder is added on every call and adView keeps only the latest one, which is
            // the one onDestroy releases.
            adView = new android.widget.LinearLayout(getApplicationContext());
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adView.setLayoutParams(lp);
            adContainer.addView(adView);
            AdsHelper.getInstance(getApplication()).loadBanner(getApplicationContext(), adView);
        }
    }

    public void showBannerAd() {
        isActivityBanner = true;
        if (!AdsUtils2.isAdFree(this)) {
            adContainer = findViewById(R.id.fl_google_ad);
            adView = new android.widget.LinearLayout(getApplicationContext());
            android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adView.setLayoutParams(lp);
            adContainer.addView(adView);
            AdsHelper.getInstance(getApplication()).loadActivityBanner(this, adView);
            // Only this path passes the container to AdsUtils.observeLifecycle along with the
            // activity lifecycle.
            AdsUtils.observeLifecycle(getLifecycle(), adContainer);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adView stays null when neither banner method ran or AdsUtils2.isAdFree returned true, so
        // teardown is skipped.
        if (adView != null) {
            if (isActivityBanner) {
                AdsHelper.getInstance(getApplication()).destroyActivityBanner(adView);
            } else {
                AdsHelper.getInstance(getApplication()).destroyBanner(adView);
            }
            adView.removeAllViews();
            adView = null;
        }
        if(adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }
    }

    /**
     * Left empty so subclasses can register the activity as a listener and override this;
     * CategoryActivity calls it through super.
     */
    @Override
    public void onClick(View v) {

    }

}
