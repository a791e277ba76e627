/*
 * Splash entry point that applies the stored theme before the base launch flow runs, then hands
 * off to MainActivity. It resolves the same theme key with the same rules as the settings screen,
 * so the app starts in the mode the user chose.
 */
package cn.fenvaro.soundrecorder.app;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import cn.fenvaro.soundrecorder.activity.MainActivity;

import net.fenvaro.android.xmlparser.PrivacyActivity;
import net.fenvaro.android.xmlparser.activity.AbstractLaunchActivity;

public class LaunchActivity extends AbstractLaunchActivity {

    /**
     * Sets only AppCompat's default night mode. Follow-system (1) reads UiModeManager, and any
     * resolved value other than 2 means dark.
     */
    private void applyNightModeFromPreference() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int themeMode = preferences.getInt("theme", 3);
        int nightMode;
        if (themeMode == 1) {
            UiModeManager modeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            if (modeManager.getNightMode() == UiModeManager.MODE_NIGHT_YES) {
                nightMode = 3;
            } else {
                nightMode = 2;
            }
        } else {
            nightMode = themeMode;
        }

        if (nightMode == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
    }

    @Override
    protected void initData() {
        super.initData();
        // Set after the base class has initialised its data, so it replaces the base splash
        // duration with 3500 ms.
        splashTimeout = 3500L;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the night mode is already set when the base class builds
        // the activity.
        applyNightModeFromPreference();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Class getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    protected void openPrivacyPolicy() {
        PrivacyActivity.start(this, "https://policy.example/privacy");
    }
}
