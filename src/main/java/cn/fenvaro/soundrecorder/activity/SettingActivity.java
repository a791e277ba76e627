/*
 * Shows and edits the recorder's settings, keeping each choice in the activity's preferences and
 * showing it in a label. onCreate binds the views, then setupListeners loads every stored value
 * into fields, applies the theme, runs the banner counter, fills the labels and registers the
 * activity as click listener. Each row click opens a dialog seeded with the current field. The
 * dialog's callback is a setter that updates the field, writes the preference and refreshes the
 * label. Quality and sampling rate are coupled: setting either one rewrites the other, so the two
 * stored keys stay in step.
 */
package cn.fenvaro.soundrecorder.activity;

import android.app.UiModeManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import cn.fenvaro.soundrecorder.dialog.AudioTrackDialog;
import cn.fenvaro.soundrecorder.dialog.FilenamePrefixDialog;
import cn.fenvaro.soundrecorder.dialog.RecordFormatDialog;
import cn.fenvaro.soundrecorder.dialog.RecordQualityDialog;
import cn.fenvaro.soundrecorder.dialog.RecordSamplingRateDialog;
import cn.fenvaro.soundrecorder.dialog.ThemeModeDialog;

import net.fenvaro.android.xmlparser.PrivacyActivity;
import net.fenvaro.android.xmlparser.utils.GiftUtils;
import net.fenvaro.android.xmlparser.widget.view.GiftSwitchView;

import tools.audio.sound.voice.recorder.R;

import promotion.AdsUtils2;
import statusbar.StatusBarHelper;

public class SettingActivity extends BaseActivity {
    /**
     * True until getRecordQuality has written the first-run defaults; mirrors the stored
     * first-launch key.
     */
    private boolean isFirstLaunch;
    private int audioTrack;
    private String filenamePrefix;
    private GiftSwitchView giftCoverView;
    private TextView rateForUsView;
    private String recordType = "audio/amr";
    /**
     * 1 follows the system, 2 is light, any other value is dark; the initial 3 means dark until
     * the stored value is loaded.
     */
    private int themeMode = 3;
    /**
     * Resolved by applyTheme: 2 means light and any other value dark; follow-system turns into 3
     * or 2 from UiModeManager.
     */
    private int nightMode = 2;
    /**
     * 0 low, 1 medium, 2 high, as labelled by updateQualityText.
     */
    private int recordQuality;
    private TextView privacyView;
    private TextView checkUpdateView;
    private boolean enableHighQuality;
    /**
     * Index 0 to 5 into the labels in updateSampleRateText, from 22 kHz up to 96 kHz.
     */
    private int sampleRateQuality;

    private ImageView ivBack;

    private LinearLayout qualityLayout;
    private LinearLayout formatLayout;
    private LinearLayout samplingRateLayout;
    private LinearLayout filenamePrefixLayout;
    private LinearLayout audioTrackLayout;
    private LinearLayout themeLayout;

    private TextView qualityDesc;
    private TextView formatDesc;
    private TextView samplingRateDesc;
    private TextView filenamePrefixDesc;
    private TextView audioTrackDesc;
    private TextView themeDesc;
    private TextView storageLocationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set and bindViews must run before setupListeners, which writes to the
        // bound views.
        setContentView(R.layout.activity_setting);
        bindViews();
        setupListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // findViewById returns null when the layout lacks the id, so release is only called on a
        // bound view.
        if (giftCoverView != null) {
            giftCoverView.release();
        }
    }

    private void setupListeners() {
        // Load every stored value before applyTheme and initDisplayValues, which render from these
        // fields; the type and theme defaults match the field initialisers.
        recordType = preferences.getString("pref_key_record_type", "audio/amr");
        isFirstLaunch = preferences.getBoolean("pref_key_is_first", true);
        enableHighQuality = preferences.getBoolean("pref_key_enable_high_quality", false);
        this.recordQuality = preferences.getInt("pref_key_use_high_quality", 1);
        this.sampleRateQuality = preferences.getInt("pref_key_sample_rate_quality", 2);
        themeMode = preferences.getInt("theme", 3);
        filenamePrefix = preferences.getString("filename_prefix", "MyRec");
        audioTrack = preferences.getInt("audio_track", 1);
        applyTheme();
        refreshBanner();
        initDisplayValues();

        // Every clickable row and text goes to the single onClick, which dispatches by view id.
        qualityLayout.setOnClickListener(this);
        formatLayout.setOnClickListener(this);
        samplingRateLayout.setOnClickListener(this);
        filenamePrefixLayout.setOnClickListener(this);
        audioTrackLayout.setOnClickListener(this);
        themeLayout.setOnClickListener(this);
        rateForUsView.setOnClickListener(this);
        privacyView.setOnClickListener(this);
        checkUpdateView.setOnClickListener(this);
        ivBack.setOnClickListener(this);
    }

    private void bindViews() {
        giftCoverView = findViewById(R.id.iv_gift_cover);
        ivBack = findViewById(R.id.iv_back);
        qualityLayout = findViewById(R.id.setting_ll_quality);
        qualityDesc = findViewById(R.id.setting_tv_quality_des);
        formatLayout = findViewById(R.id.setting_ll_format);
        formatDesc = findViewById(R.id.setting_tv_format_des);
        samplingRateLayout = findViewById(R.id.setting_ll_sampling_rate);
        samplingRateDesc = findViewById(R.id.setting_tv_sampling_rate_des);
        filenamePrefixLayout = findViewById(R.id.setting_ll_filename_prefix);
        filenamePrefixDesc = findViewById(R.id.setting_tv_filename_prefix_des);
        audioTrackLayout = findViewById(R.id.setting_ll_audio_track);
        audioTrackDesc = findViewById(R.id.setting_tv_audio_track_des);
        storageLocationText = findViewById(R.id.tv_storage_location);
        themeLayout = findViewById(R.id.setting_ll_theme);
        themeDesc = findViewById(R.id.setting_tv_theme_des);
        rateForUsView = findViewById(R.id.setting_tv_rate_for_us);
        privacyView = findViewById(R.id.setting_tv_privacy);
        checkUpdateView = findViewById(R.id.setting_tv_check_update);
    }


    /**
     * Returns the quality level. On the first call while isFirstLaunch is set, it also picks
     * defaults from enableHighQuality: quality 2 and rate index 4, or 1 and 2. It stores them and
     * clears the first-launch key, so later launches skip this branch.
     */
    private int getRecordQuality() {
        // On first use, pick the defaults from the high-quality flag
        if (isFirstLaunch) {
            isFirstLaunch = false;
            preferences.edit().putBoolean("pref_key_is_first", false).apply();
            if (enableHighQuality) {
                recordQuality = 2;
                sampleRateQuality = 4;
            } else {
                recordQuality = 1;
                sampleRateQuality = 2;
            }
            preferences.edit().putInt("pref_key_use_high_quality", recordQuality).apply();
            preferences.edit().putInt("pref_key_sample_rate_quality", sampleRateQuality).apply();
        }
        return recordQuality;
    }

    private void setAudioTrack(int audioTrack) {
        this.audioTrack = audioTrack;
        preferences.edit().putInt("audio_track", this.audioTrack).apply();
        updateAudioTrackText();
    }

    /**
     * Stores the prefix under filename_prefix and shows it exactly as the dialog returned it.
     */
    private void setFilenamePrefix(View view, String filenamePrefix) {
        this.filenamePrefix = filenamePrefix;
        preferences.edit().putString("filename_prefix", this.filenamePrefix).apply();
        filenamePrefixDesc.setText(this.filenamePrefix);
    }

    private void setRecordType(String recordType) {
        this.recordType = recordType;
        preferences.edit().putString("pref_key_record_type", this.recordType).apply();
        updateFormatText();
    }

    /**
     * Maps quality to a matching rate index: 2 gives 4 (64 kHz), 1 gives 2 (44 kHz), anything else
     * 0 (22 kHz). It stores both values so the sampling-rate row follows the quality row.
     */
    private void setRecordQuality(int recordQuality) {
        this.recordQuality = recordQuality;
        preferences.edit().putInt("pref_key_use_high_quality", this.recordQuality).apply();
        updateQualityText();
        if (this.recordQuality == 2) {
            sampleRateQuality = 4;
        } else if (this.recordQuality == 1) {
            sampleRateQuality = 2;
        } else {
            sampleRateQuality = 0;
        }
        preferences.edit().putInt("pref_key_sample_rate_quality", sampleRateQuality).apply();

        updateSampleRateText();
    }

    /**
     * Reverse of setRecordQuality: indices 4 and 5 mean high, 2 and 3 medium, 0 and 1 low.
     * Example: choosing 3 (48 kHz) stores quality 1, so the quality label reads medium. Picking
     * medium again later maps the rate to 2, not back to 3.
     */
    private void setSampleRate(int sampleRate) {
        this.sampleRateQuality = sampleRate;
        preferences.edit().putInt("pref_key_sample_rate_quality", this.sampleRateQuality).apply();
        updateSampleRateText();
        if (sampleRateQuality == 5 || sampleRateQuality == 4) {
            this.recordQuality = 2;
        } else if (sampleRateQuality == 3 || sampleRateQuality == 2) {
            this.recordQuality = 1;
        } else {
            this.recordQuality = 0;
        }
        preferences.edit().putInt("pref_key_use_high_quality", this.recordQuality).apply();
        updateQualityText();
    }

    /**
     * Persists the choice, then reuses applyTheme, which relabels the row and sets the app-wide
     * night mode.
     */
    private void setThemeMode(int themeMode) {
        this.themeMode = themeMode;
        preferences.edit().putInt("theme", this.themeMode).apply();
        applyTheme();
    }

    private void refreshBanner() {
        // The gift view shows only when a gift is available and the user is not ad-free; otherwise
        // it is removed from the layout.
        if (GiftUtils.isGiftAvailable(this) && !AdsUtils2.isAdFree(this)) {
            giftCoverView.setVisibility(View.VISIBLE);
            AdsUtils2.showGiftSwitch(this, giftCoverView);
        } else {
            giftCoverView.setVisibility(View.GONE);
        }

        // The counter wraps around after every fifth visit
        int showBannerNumber = preferences.getInt("show_banner_number", 0);
        // Stored values 0 to 3 take the load branch and increment. Only 4 resets to 0 and calls
        // showBannerAd, so four loads come before each show.
        if (showBannerNumber == 4) {
            preferences.edit().putInt("show_banner_number", 0).apply();
            showBannerAd();
        } else {
            preferences.edit().putInt("show_banner_number", showBannerNumber + 1).apply();
            loadBannerAd();
        }
    }

    private void updateAudioTrackText() {
        // Only 1 means mono; any other stored value is shown as stereo.
        boolean stereo = audioTrack != 1;
        if (stereo) {
            audioTrackDesc.setText(getString(R.string.stereo));
        } else {
            audioTrackDesc.setText(getString(R.string.mono));
        }
    }

    private void updateFormatText() {
        // Any type other than the two matched MIME strings is labelled 3gpp.
        if (recordType.equals("audio/amr")) {
            formatDesc.setText("amr");
        } else if (recordType.equals("audio/mp3")) {
            formatDesc.setText("mp3");
        } else {
            formatDesc.setText("3gpp");
        }
    }

    private void updateQualityText() {
        // Any level other than 1 or 2 is shown as low.
        if (getRecordQuality() == 2) {
            qualityDesc.setText(getString(R.string.recording_quality_high));
        } else if (getRecordQuality() == 1) {
            qualityDesc.setText(getString(R.string.recording_quality_mid));
        } else {
            qualityDesc.setText(getString(R.string.recording_quality_low));
        }
    }

    private void updateSampleRateText() {
        // An index outside 0 to 5 leaves the label's previous text in place.
        if (sampleRateQuality == 5) {
            samplingRateDesc.setText("96 kHz");
        } else if (sampleRateQuality == 4) {
            samplingRateDesc.setText("64 kHz");
        } else if (sampleRateQuality == 3) {
            samplingRateDesc.setText("48 kHz");
        } else if (sampleRateQuality == 2) {
            samplingRateDesc.setText("44 kHz");
        } else if (sampleRateQuality == 1) {
            samplingRateDesc.setText("32 kHz");
        } else if (sampleRateQuality == 0) {
            samplingRateDesc.setText("22 kHz");
        }
    }


    /**
     * Relabels the theme row, then resolves the stored mode to a concrete one: follow-system (1)
     * asks UiModeManager, while other values pass through. Example: mode 1 on a device in night
     * mode gives 3, which selects dark AppCompat mode, the day-night style and
     * StatusBarHelper.setDarkMode.
     */
    private void applyTheme() {
        if (themeMode == 1) {
            themeDesc.setText(getString(R.string.theme_follow_system));
        } else if (themeMode == 2) {
            themeDesc.setText(getString(R.string.theme_light));
        } else {
            themeDesc.setText(getString(R.string.theme_dark));
        }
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
            // setDefaultNightMode is app-wide, so other AppCompat activities follow the same mode.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            setTheme(R.style.AppStartLoadTranslucent);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            setTheme(R.style.AppThemeDayNight);
        }
        // Both branches make the status bar translucent and set the same navigation-bar colour.
        // Only the light branch adds the light status and navigation bar flags, so system icons
        // draw dark on the light background.
        if (nightMode == 2) {
            StatusBarHelper.setTranslucent(this, 0, null);
            StatusBarHelper.setLightMode(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.content_bg));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            StatusBarHelper.setTranslucent(this, 0, null);
            StatusBarHelper.setDarkMode(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.content_bg));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * Quality goes first, because getRecordQuality may set the first-launch defaults that
     * updateSampleRateText then reads from sampleRateQuality.
     */
    private void initDisplayValues() {
        updateQualityText();
        updateFormatText();
        updateSampleRateText();
        filenamePrefixDesc.setText(filenamePrefix);
        updateAudioTrackText();

        // Shows the app-specific external directory named sound_recorder, followed by a slash.
        String pathText = getExternalFilesDir("sound_recorder") + "/";
        storageLocationText.setText(pathText);
    }

    /**
     * Each show method seeds its dialog with the current field and passes the matching setter as
     * the callback, so a confirmed choice is stored and shown at once.
     */
    private void showAudioTrackDialog() {
        new AudioTrackDialog(this, audioTrack, this::setAudioTrack).show();
    }

    private void showFilenamePrefixDialog() {
        new FilenamePrefixDialog(this, filenamePrefix, this::setFilenamePrefix).show();
    }

    private void showRecordFormatDialog() {
        new RecordFormatDialog(this, recordType, this::setRecordType).show();
    }

    private void showRecordQualityDialog() {
        new RecordQualityDialog(this, recordQuality, this::setRecordQuality).show();
    }

    private void showSamplingRateDialog() {
        new RecordSamplingRateDialog(this, sampleRateQuality, this::setSampleRate).show();
    }

    private void showThemeModeDialog() {
        new ThemeModeDialog(this, themeMode, this::setThemeMode).show();
    }


    @Override
    public void onClick(View v) {
        // The base class handles the click first; the back icon then closes the screen.
        super.onClick(v);
        if (v == ivBack) {
            finish();
        }

        // Dispatches by view id; ids without a case do nothing here.
        switch (v.getId()) {
            case R.id.setting_ll_quality:
                showRecordQualityDialog();
                break;
            case R.id.setting_ll_format:
                showRecordFormatDialog();
                break;
            case R.id.setting_ll_sampling_rate:
                showSamplingRateDialog();
                break;
            case R.id.setting_ll_filename_prefix:
                showFilenamePrefixDialog();
                break;
            case R.id.setting_ll_audio_track:
                showAudioTrackDialog();
                break;
            case R.id.setting_ll_theme:
                showThemeModeDialog();
                break;
            case R.id.setting_tv_rate_for_us:
                AdsUtils2.showRateDialog(this);
                break;
            case R.id.setting_tv_privacy:
                PrivacyActivity.start(this, "https://policy.example/privacy");
                break;
            case R.id.setting_tv_check_update:
                AdsUtils2.checkUpdate(this);
                break;
            case R.id.iv_back:
                this.onBackPressed();
                break;
        }

    }
}
