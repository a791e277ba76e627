/*
 * Runs the recorder's main screen. It holds a two-page pager (recording page and file list page),
 * a navigation drawer, a toolbar that can swap to a search bar, and banner and promotion areas.
 * onCreate inflates the layout, findViews caches the views, and init then reads preferences,
 * applies the theme, starts ad and consent requests, builds the drawer and pager, and binds
 * RecorderService, whose recorder reports elapsed time, samples and errors back here for
 * recorderFragment. setSelectionMode sets the flags multiSelectMode, filesTabActive and
 * recycleBinMode, and onPrepareOptionsMenu reads them to pick the toolbar's items, title and
 * navigation action, so callers must change the flags and then invalidate the menu.
 */
package cn.fenvaro.soundrecorder.activity;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import adapter.TabPagerAdapter;

import cn.fenvaro.soundrecorder.dialog.SortDialog;
import cn.fenvaro.soundrecorder.dialog.ThemeModeDialog;
import cn.fenvaro.soundrecorder.fragment.FileListFragment;
import cn.fenvaro.soundrecorder.fragment.SoundRecorderFragment;
import cn.fenvaro.soundrecorder.recordermanger.RecorderManager;
import cn.fenvaro.soundrecorder.recordermanger.RecorderService;
import cn.fenvaro.soundrecorder.recordermanger.SoundRecordWidget;
import cn.fenvaro.soundrecorder.view.NoScrollViewPager;

import com.fenvaro.promotion.ads.helper.AdsHelper;
import com.google.android.material.tabs.TabLayout;

import consent.ConsentListener;

import java.util.ArrayList;
import java.util.List;

import net.fenvaro.android.xmlparser.feedback.FeedbackActivity;
import net.fenvaro.android.xmlparser.gift.GiftWithGameActivity;
import net.fenvaro.android.xmlparser.utils.AdsUtils;
import net.fenvaro.android.xmlparser.utils.GiftUtils;
import net.fenvaro.android.xmlparser.widget.view.GiftSwitchView;

import promotion.AdsUtils2;
import promotion.GiftApp;
import promotion.GiftListListener;

import startup.AppInitializer;

import statusbar.StatusBarHelper;

import tools.audio.sound.voice.recorder.R;

import app.util.AdGatedLauncher;
import app.util.ClickThrottle;
import app.util.EditTextHelper;
import app.util.PermissionConstants;

/**
 * Serves both as the gift list listener passed to AdsUtils2.requestGiftList and as the recording
 * callback set on the bound service's recorder; each recording callback hands its data to
 * recorderFragment.
 */
public class MainActivity extends BaseActivity implements GiftListListener, RecorderManager.RecordingCallback {

    /**
     * onBackPressed casts the fragment of the current page to this type. A false result means the
     * fragment did not consume the press, and the exit dialog is shown instead.
     */
    public interface BackPressHandler {
        boolean handleBackPress();
    }

    /**
     * The three menu items are cached by onCreateOptionsMenu and stay null until the menu has been
     * created; onPrepareOptionsMenu toggles their visibility.
     */
    private MenuItem sortMenuItem;
    private MenuItem searchMenuItem;
    private MenuItem selectAllMenuItem;
    private ImageView backButton;
    private EditText searchEditText;
    private ImageView clearSearchButton;
    private LinearLayout searchBarLayout;
    /**
     * Created only when consent succeeds and the user is not ad-free; onDestroy destroys the
     * banner in it and clears the reference.
     */
    private LinearLayout adView2;
    /**
     * Inflated from its own layout and never attached by this class; AdsUtils2.showGiftSwitch
     * fills it once the gift list has loaded.
     */
    private GiftSwitchView giftView;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private ImageView titleImage;
    private TabLayout tabLayout;
    private NoScrollViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private FileListFragment fileListFragment;
    private SoundRecorderFragment recorderFragment;
    private ConstraintLayout promotionLayout;
    private ImageView promotionIcon;
    private TextView promotionAppInfo;
    private TextView badgeView;
    private ImageView adImage;
    private FrameLayout adContainer2;
    /**
     * Kept in page order, index 0 the recorder and index 1 the file list, so that onBackPressed
     * can index it with currentTab.
     */
    private List<Fragment> fragments = new ArrayList();
    /**
     * Stays null until onServiceConnected runs, so code that reads it must allow for the binding
     * still being in progress.
     */
    public RecorderService recorderService;

    private LinearLayout recorderMenuLayout;
    private LinearLayout themeMenuLayout;
    private LinearLayout shareMenuLayout;
    private LinearLayout settingMenuLayout;
    private LinearLayout rateMenuLayout;
    private LinearLayout feedbackMenuLayout;
    private LinearLayout recommendMenuLayout;
    private LinearLayout recycleBinMenuLayout;
    private LinearLayout categoryMenuLayout;

    /**
     * Mirrors the "sort_mode" preference; onDestroy writes it back through saveCurrentSortMode.
     */
    private String sortMode;
    /**
     * The toggle onPrepareOptionsMenu last added to the drawer. Each prepared menu builds a new one
     * to give the toolbar back its drawer icon and click, and removes this one first, so listeners
     * do not pile up. setupDrawer's toggle stays.
     */
    private ActionBarDrawerToggle menuDrawerToggle;
    /**
     * Shown in parentheses in the multi-select title; setSelectedCount sets it, and moving to the
     * recorder page or preparing the files-tab menu sets it to null.
     */
    private String selectedCountText = "0";
    /**
     * multiSelectMode, filesTabActive and recycleBinMode are always written together by
     * setSelectionMode, so at most one of them is true after any call.
     */
    private boolean multiSelectMode = false;
    public boolean filesTabActive = false;
    public boolean selectAllPending = false;
    public boolean recycleBinMode = false;
    /**
     * Updated by onPageSelected: 0 for the recorder page, 1 for the file list.
     */
    public int currentTab = 0;
    /**
     * Mirrors the "theme" preference. Value 1 follows the system night setting; any other value is
     * copied straight into resolvedTheme.
     */
    private int themeMode = 3;
    /**
     * 2 selects the light look in applyTheme; every other value selects the dark one.
     */
    public int resolvedTheme = 2;

    /**
     * Returns false during a rapid click so the tap is not treated as handled. Every other click
     * returns true, even for items not listed here.
     */
    public Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (ClickThrottle.isRapidClick()) {
                return false;
            }
            int itemId = menuItem.getItemId();
            if (itemId == R.id.ml_menu_search) {
                MainActivity.this.setSearchMode(true, true, false);
                return true;
            }
            if (itemId == R.id.ml_menu_select_all) {
                MainActivity.this.fileListFragment.selectAll();
                return true;
            }
            if (itemId == R.id.ml_menu_sort) {
                MainActivity.this.showSortDialog();
                return true;
            }
            return true;
        }
    };

    /**
     * Casts the binder to RecorderService.RecorderBinder and registers this activity as the
     * recorder's callback, so recording events reach this activity only after the connection
     * exists. On disconnect the field keeps the old service reference.
     */
    private ServiceConnection recorderConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MainActivity.this.recorderService = ((RecorderService.RecorderBinder) iBinder).getService();
            MainActivity.this.recorderService.getRecorder().setRecordingCallback(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Makes the toolbar the action bar so the options menu inflates onto it, and routes its item
     * clicks to menuItemClickListener. The toggle added here draws the drawer icon. Each time the
     * drawer opens it refreshes the promotion icon and the new-app badge: the badge hides when it
     * has been seen or the count is zero or less; with 3 unseen apps it shows "3".
     */
    private void setupDrawer() {
        setSupportActionBar(this.toolbar);
        this.toolbar.setOnMenuItemClickListener(this.menuItemClickListener);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.app_name, R.string.status_bar_notification_info_overflow) {
            @Override
            public void onDrawerOpened(View view) {
                view.setClickable(true);
                AdsUtils2.showPromotionIcon(MainActivity.this, MainActivity.this.promotionLayout, MainActivity.this.promotionIcon, MainActivity.this.promotionAppInfo);
                if (AdsUtils2.isNewAppBadgeSeen() || AdsUtils2.getNewAppCount() <= 0) {
                    MainActivity.this.badgeView.setVisibility(View.GONE);
                } else {
                    MainActivity.this.badgeView.setText(String.valueOf(AdsUtils2.getNewAppCount()));
                    MainActivity.this.badgeView.setVisibility(View.VISIBLE);
                }
                super.onDrawerOpened(view);
            }
        };
        // syncState draws the toggle icon for the drawer's current state; without it the toolbar
        // shows no drawer indicator until the drawer first moves.
        actionBarDrawerToggle.syncState();
        this.drawerLayout.addDrawerListener(actionBarDrawerToggle);
    }

    /**
     * Opens the dialog with the stored mode and direction, which default to "date" and descending;
     * the choice comes back through onSortModeSelected.
     */
    private void showSortDialog() {
        new SortDialog(this, this.preferences.getString("sort_mode", "date"), this.preferences.getBoolean("is_ascending", false), (mode, ascending) -> onSortModeSelected(mode, ascending)).show();
    }

    /**
     * The dialog starts on the current themeMode, and the chosen value goes to
     * onThemeModeSelected.
     */
    private void showThemeDialog() {
        new ThemeModeDialog(this, this.themeMode, mode -> onThemeModeSelected(mode)).show();
    }

    /**
     * Removes whatever fragments the FragmentManager already holds, such as those restored after
     * the activity is recreated, so only the new instances from setupViewPager remain. Each
     * removal is its own transaction and is committed asynchronously.
     */
    private void removeAllFragments() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList != null) {
            for (int index = 0; index < fragmentList.size(); index++) {
                getSupportFragmentManager().beginTransaction().remove(fragmentList.get(index)).commit();
            }
        }
    }

    /**
     * Needs fileListFragment, so it runs after setupViewPager. Each edit trims the text: blank or
     * whitespace-only input turns the filter off, while "  memo " filters on "memo".
     */
    private void setupSearchBar() {
        EditTextHelper.bindClearButton(this.searchEditText, this.clearSearchButton);
        this.searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString().trim();
                if (TextUtils.isEmpty(text)) {
                    MainActivity.this.fileListFragment.setSearchFilter(false, "");
                } else {
                    MainActivity.this.fileListFragment.setSearchFilter(true, text);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });
    }

    /**
     * Loads the app list, requests the gift list (answered in onGiftListLoaded), and shows the
     * recommend entry only when a gift is available. It resets the "show_banner_number" count to 0
     * on every launch. The banner is built only in the consent success callback; on failure the
     * container is left as it is.
     */
    private void initAds() {
        AdsUtils2.loadAppList(getApplicationContext(), "/ToolAppList.xml");
        AdsUtils2.requestGiftList(this, this);
        if (GiftUtils.isGiftAvailable(this)) {
            this.recommendMenuLayout.setVisibility(View.VISIBLE);
        } else {
            this.recommendMenuLayout.setVisibility(View.GONE);
        }
        this.preferences.edit().putInt("show_banner_number", 0).apply();
        AdsUtils2.requestConsent(this, new ConsentListener() {
            @Override
            public void onConsentInfoUpdateSuccess() {
                try {
                    if (!AdsUtils2.isAdFree(MainActivity.this)) {
                        // The banner host is created here and kept in adView2 so that onDestroy
                        // can destroy the banner and empty it.
                        MainActivity.this.adView2 = new LinearLayout(MainActivity.this.getApplicationContext());
                        MainActivity.this.adView2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        MainActivity.this.adContainer2.addView(MainActivity.this.adView2);
                        AdsHelper.getInstance(MainActivity.this.getApplication()).showBanner(MainActivity.this, MainActivity.this.adView2);
                        AdsUtils.observeLifecycle(MainActivity.this.getLifecycle(), MainActivity.this.adContainer2);
                    } else {
                        MainActivity.this.adContainer2.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConsentInfoUpdateFailure(String error) {
            }
        });
    }

    /**
     * Order matters here. initPreferences sets themeMode before applyTheme reads it. applyTheme
     * touches adImage, so findViews must already have run. setupViewPager creates fileListFragment
     * before setupSearchBar's watcher can use it.
     */
    private void init() {
        initPreferences();
        applyTheme();
        initAds();
        this.sortMode = this.preferences.getString("sort_mode", "date");
        AppInitializer.initialize(this);
        setupDrawer();
        setupViewPager();
        setupSearchBar();
        // The binding comes after setupViewPager, because the recording callbacks registered on
        // connection go straight to recorderFragment. BIND_AUTO_CREATE creates the service if it
        // is not running. recorderService stays null until onServiceConnected.
        bindService(new Intent(getApplicationContext(), RecorderService.class), this.recorderConnection, Context.BIND_AUTO_CREATE);
        // All drawer entries and the search bar's back button route to onClick, which tells them
        // apart by view identity.
        this.settingMenuLayout.setOnClickListener(this);
        this.shareMenuLayout.setOnClickListener(this);
        this.themeMenuLayout.setOnClickListener(this);
        this.recorderMenuLayout.setOnClickListener(this);
        this.recommendMenuLayout.setOnClickListener(this);
        this.rateMenuLayout.setOnClickListener(this);
        this.feedbackMenuLayout.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        this.recycleBinMenuLayout.setOnClickListener(this);
        this.categoryMenuLayout.setOnClickListener(this);
    }

    /**
     * The first-launch flag is cleared at once, so the derivation happens only once. For example,
     * with high quality on the stored values become 2 and 4; with it off they become 1 and 2. The
     * theme is re-read on every launch.
     */
    private void initPreferences() {
        // On first launch, derive the quality settings from the high quality flag
        if (this.preferences.getBoolean("pref_key_is_first", true)) {
            this.preferences.edit().putBoolean("pref_key_is_first", false).apply();
            boolean highQuality = this.preferences.getBoolean("pref_key_enable_high_quality", false);
            int useHighQuality = highQuality ? 2 : 1;
            int sampleRateQuality = highQuality ? 4 : 2;
            this.preferences.edit().putInt("pref_key_use_high_quality", useHighQuality).apply();
            this.preferences.edit().putInt("pref_key_sample_rate_quality", sampleRateQuality).apply();
        }
        this.themeMode = this.preferences.getInt("theme", 3);
    }

    /**
     * Every lookup reads activity_main except giftView, which comes from a separately inflated
     * layout. It must run before init, because init and applyTheme use these fields.
     */
    private void findViews() {
        this.giftView = LayoutInflater.from(this).inflate(R.layout.layout_toolbar_gift_item, null).findViewById(R.id.iv_gift_cover);
        this.badgeView = findViewById(R.id.tv_badge);
        this.adContainer2 = findViewById(R.id.adview);
        this.promotionLayout = findViewById(R.id.promotion_play_icon_layout);
        this.promotionIcon = findViewById(R.id.promotion_play_icon_layout_icon);
        this.promotionAppInfo = findViewById(R.id.promotion_play_icon_layout_app_info);
        this.adImage = findViewById(R.id.iv_ads);
        this.drawerLayout = findViewById(R.id.drawer_layout);
        this.toolbar = findViewById(R.id.toolbar);
        this.titleImage = findViewById(R.id.main_iv_title);
        this.tabLayout = findViewById(R.id.main_tab_layout);
        this.viewPager = findViewById(R.id.activity_main_view_pager);
        this.recorderMenuLayout = findViewById(R.id.recorder_menu_layout);
        this.themeMenuLayout = findViewById(R.id.ll_theme);
        this.recycleBinMenuLayout = findViewById(R.id.recycle_bin_menu_layout);
        this.categoryMenuLayout = findViewById(R.id.category_menu_layout);
        this.settingMenuLayout = findViewById(R.id.setting_menu_layout);
        this.shareMenuLayout = findViewById(R.id.share_menu_layout);
        this.rateMenuLayout = findViewById(R.id.rate_menu_layout);
        this.feedbackMenuLayout = findViewById(R.id.feedback_menu_layout);
        this.recommendMenuLayout = findViewById(R.id.recommend_menu_layout);
        this.searchBarLayout = findViewById(R.id.toolbar_ll_search);
        this.backButton = findViewById(R.id.toolbar_iv_back);
        this.searchEditText = findViewById(R.id.toolbar_et_search);
        this.clearSearchButton = findViewById(R.id.toolbar_iv_clean_search);
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and blocks swipe-open; it is used while the
     * search bar or multi-select is showing.
     */
    private void setDrawerLocked(boolean locked) {
        if (locked) {
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Persists the mode and direction, keeps sortMode in step for saveCurrentSortMode, and
     * re-sorts the list at once.
     */
    private void onSortModeSelected(String mode, boolean ascending) {
        this.preferences.edit().putString("sort_mode", mode).apply();
        this.preferences.edit().putBoolean("is_ascending", ascending).apply();
        this.sortMode = mode;
        this.fileListFragment.sortRecords(mode, ascending);
    }

    /**
     * Stores the new mode and then runs applyTheme again with it.
     */
    private void onThemeModeSelected(int mode) {
        this.themeMode = mode;
        this.preferences.edit().putInt("theme", this.themeMode).apply();
        applyTheme();
    }

    /**
     * Builds the two pages, the adapter and the custom tab views. Tab clicks drive the pager, and
     * page changes reset the search bar and the selection flags and then refresh the menu.
     */
    private void setupViewPager() {
        removeAllFragments();
        this.recorderFragment = new SoundRecorderFragment();
        this.fileListFragment = new FileListFragment();
        this.fragments.add(this.recorderFragment);
        this.fragments.add(this.fileListFragment);
        String[] titles = new String[2];
        titles[0] = getString(R.string.record);
        titles[1] = getString(R.string.files);
        List<Drawable> icons = new ArrayList<>();
        icons.add(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_record_icon_selector, null));
        icons.add(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_files_icon_selector, null));
        this.pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this.fragments, titles);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setCurrentItem(0);
        this.tabLayout.setupWithViewPager(this.viewPager);
        // The bound of 2 matches the sizes of titles and icons; a third page would need all three
        // to grow together.
        for (int index = 0; index < 2; index++) {
            TabLayout.Tab tab = this.tabLayout.getTabAt(index);
            if (tab != null) {
                View tabView = LayoutInflater.from(this).inflate(R.layout.tab_layout, null);
                TextView tabText = tabView.findViewById(R.id.tv_tab_text);
                ImageView tabIcon = tabView.findViewById(R.id.iv_tab_icon);
                tabText.setText(titles[index]);
                tabIcon.setImageDrawable(icons.get(index));
                tab.setCustomView(tabView);
            }
        }
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Scrolls the pager to the selected tab with animation.
                MainActivity.this.viewPager.setCurrentItem(tab.getPosition(), true);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                MainActivity.this.currentTab = position;
                // Page 0 holds the recorder, page 1 the file list
                if (position == 0) {
                    // Leaving for the recorder page closes and clears the search bar and drops to
                    // mode 0, so the menu hides every file action.
                    MainActivity.this.setSearchMode(false, false, true);
                    MainActivity.this.setSelectionMode(0, false);
                    MainActivity.this.invalidateOptionsMenu();
                    MainActivity.this.selectedCountText = null;
                } else if (position == 1) {
                    // Mode 1, which shows search and sort, is chosen only when the list has files.
                    // With an empty or null list, mode 0 applies and onPrepareOptionsMenu takes
                    // its last branch, hiding all three items.
                    if (MainActivity.this.fileListFragment.fileList != null && !MainActivity.this.fileListFragment.fileList.isEmpty()) {
                        MainActivity.this.setSelectionMode(1, false);
                    } else {
                        MainActivity.this.setSelectionMode(0, false);
                    }
                    MainActivity.this.invalidateOptionsMenu();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
    }

    /**
     * With themeMode 1 the system's night setting decides: night gives 3 (dark), anything else
     * gives 2 (light). Any other themeMode is used as is, so the default 3 is dark and 2 is light.
     * The night mode and style are set before the bar colours.
     */
    private void applyTheme() {
        int mode = this.themeMode;
        if (mode == 1) {
            this.resolvedTheme = ((UiModeManager) getSystemService(Context.UI_MODE_SERVICE)).getNightMode() == UiModeManager.MODE_NIGHT_YES ? 3 : 2;
        } else {
            this.resolvedTheme = mode;
        }
        if (this.resolvedTheme == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            setTheme(R.style.AppStartLoadTranslucent);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            setTheme(R.style.AppThemeDayNight);
        }
        // The light look asks for dark status and navigation icons and the dark ad icon. The dark
        // look leaves out the light-bar flags and uses the white ad icon; both keep the layout
        // behind the navigation bar.
        if (this.resolvedTheme == 2) {
            StatusBarHelper.setTranslucent(this, 0, null);
            StatusBarHelper.setLightMode(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.content_bg));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            this.adImage.setImageResource(R.drawable.ad_black);
        } else {
            StatusBarHelper.setTranslucent(this, 0, null);
            StatusBarHelper.setDarkMode(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.content_bg));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            this.adImage.setImageResource(R.drawable.ad_white);
        }
    }

    /**
     * Modes: 0 clears all flags, 1 marks the files tab, 2 enters multi-select, 3 marks the recycle
     * bin. selectAllPending is written only in mode 2 and otherwise keeps its last value. Any
     * other mode changes nothing. Callers must invalidate the menu for the toolbar to follow.
     */
    public void setSelectionMode(int mode, boolean selectAll) {
        if (mode == 0) {
            this.multiSelectMode = false;
            this.filesTabActive = false;
            this.recycleBinMode = false;
        } else if (mode == 1) {
            this.multiSelectMode = false;
            this.filesTabActive = true;
            this.recycleBinMode = false;
        } else if (mode == 2) {
            this.selectAllPending = selectAll;
            this.multiSelectMode = true;
            this.filesTabActive = false;
            this.recycleBinMode = false;
        } else if (mode == 3) {
            this.recycleBinMode = true;
            this.multiSelectMode = false;
            this.filesTabActive = false;
        }
    }

    /**
     * Stores the list, rebuilds the menu so the toolbar can reflect it, and fills the gift view;
     * it returns true.
     */
    @Override
    public boolean onGiftListLoaded(ArrayList<GiftApp> list) {
        AdsUtils2.setGiftList(list);
        invalidateOptionsMenu();
        AdsUtils2.showGiftSwitch(this, this.giftView);
        return true;
    }

    /**
     * Acts only when the visibility actually changes. Hiding the tabs also turns off pager
     * swiping, so the page cannot change while they are hidden; showing them turns swiping back
     * on.
     */
    public void setTabLayoutHidden(boolean hidden) {
        if (hidden) {
            if (this.tabLayout.getVisibility() == View.VISIBLE) {
                this.tabLayout.setVisibility(View.GONE);
                if (getViewPager() != null) {
                    getViewPager().setNoScroll(true);
                }
            }
        } else if (this.tabLayout.getVisibility() == View.GONE) {
            this.tabLayout.setVisibility(View.VISIBLE);
            if (getViewPager() != null) {
                getViewPager().setNoScroll(false);
            }
        }
    }

    /**
     * The ads helper sees every result first. 567, the category screen's code, refreshes
     * categories whatever the result. 136 runs the pending file action only if write-settings
     * permission is now granted. The player code and 562, the recycle bin's code, refresh the
     * empty state only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        AdsUtils2.handleActivityResult(this, requestCode, resultCode);
        if (requestCode == 567) {
            this.fileListFragment.refreshCategories();
            return;
        }
        if (requestCode == 136) {
            if (Settings.System.canWrite(getApplicationContext())) {
                this.fileListFragment.performPendingAction();
            }
        } else if (requestCode == PermissionConstants.playerRequestCode || requestCode == 562) {
            if (resultCode == RESULT_OK) {
                this.fileListFragment.updateEmptyState();
            }
        }
    }

    /**
     * Priority order: close an open drawer, then close the search bar (ignored within 500 ms of
     * the last click), then let the current page's fragment handle the press. The exit dialog
     * appears only when that fragment returns false.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = this.drawerLayout;
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            this.drawerLayout.closeDrawer(Gravity.START);
            return;
        }
        if (this.searchBarLayout.getVisibility() == View.VISIBLE) {
            if (!ClickThrottle.isRapidClickWithin(500L)) {
                setSearchMode(false, false, true);
            }
        } else {
            BackPressHandler handler = (BackPressHandler) this.fragments.get(this.currentTab);
            if (handler != null && !handler.handleBackPress()) {
                AdsUtils2.showExitDialog(this);
            }
        }
    }

    /**
     * The base class sees the click first. After any click, an open drawer is closed, which also
     * applies to the search back button outside the drawer.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == this.settingMenuLayout) {
            AdGatedLauncher.startWithAd(this, new Intent(this, SettingActivity.class));
        } else if (view == this.shareMenuLayout) {
            // Shares a plain-text store link through a system chooser, so the user picks the
            // target app.
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.TEXT", "https://play.google.com/store/apps/details?id=tools.audio.sound.voice.recorder");
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_app)));
        } else if (view == this.recorderMenuLayout) {
            // Tapping the recorder drawer entry jumps the pager to page 0.
            this.viewPager.setCurrentItem(0);
        } else if (view == this.themeMenuLayout) {
            showThemeDialog();
        } else if (view == this.rateMenuLayout) {
            AdsUtils2.showRateDialog(this);
        } else if (view == this.feedbackMenuLayout) {
            FeedbackActivity.start(this, 2);
        } else if (view == this.recommendMenuLayout) {
            startActivity(new Intent(this, GiftWithGameActivity.class));
        } else if (view == this.backButton) {
            if (!ClickThrottle.isRapidClickWithin(500L)) {
                setSearchMode(false, false, true);
            }
        } else if (view == this.recycleBinMenuLayout) {
            // The recycle bin and category screens are started for results under 562 and 567,
            // which onActivityResult checks for.
            AdGatedLauncher.startForResultWithAd(this, new Intent(this, RecycleBinActivity.class), 562);
        } else if (view == this.categoryMenuLayout) {
            AdGatedLauncher.startForResultWithAd(this, new Intent(this, CategoryActivity.class), 567);
        }
        if (this.drawerLayout.isDrawerOpen(Gravity.START)) {
            this.drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * The layout must be set before findViews, and the views must be found before init uses them.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        findViews();
        init();
    }

    /**
     * Caches the items that onPrepareOptionsMenu shows and hides.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_menu, menu);
        this.sortMenuItem = menu.findItem(R.id.ml_menu_sort);
        this.searchMenuItem = menu.findItem(R.id.ml_menu_search);
        this.selectAllMenuItem = menu.findItem(R.id.ml_menu_select_all);
        return true;
    }

    /**
     * Destroys the banner, empties its container, releases the gift view, clears the fragment list
     * and unbinds the service. Each field is nulled after release, so a second pass skips it. The
     * sort mode is saved and the ad utilities are released last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.adView2 != null) {
            AdsHelper.getInstance(getApplication()).destroyBanner(this.adView2);
            this.adView2.removeAllViews();
            this.adView2 = null;
        }
        FrameLayout frameLayout = this.adContainer2;
        if (frameLayout != null) {
            frameLayout.removeAllViews();
            this.adContainer2 = null;
        }
        GiftSwitchView giftSwitchView = this.giftView;
        if (giftSwitchView != null) {
            giftSwitchView.release();
        }
        List<Fragment> list = this.fragments;
        if (list != null) {
            list.clear();
            this.fragments = null;
        }
        ServiceConnection serviceConnection = this.recorderConnection;
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            this.recorderConnection = null;
        }
        saveCurrentSortMode();
        AdsUtils2.release(getApplication());
    }

    /**
     * An intent carrying the widget's enter-recorder extra, delivered to this running activity,
     * switches the pager to the recorder page.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra(SoundRecordWidget.ENTER_RECORDER_KEY, false)) {
            this.viewPager.setCurrentItem(0);
        }
    }

    /**
     * Chooses one of three toolbar states. Multi-select (not on the files tab) shows a count title
     * such as "(3)" for three selected, only the select-all item, a back arrow and a locked
     * drawer. The files tab shows the title image, search and sort, and a fresh drawer toggle.
     * Every other case, including recycle bin mode, hides all three items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.multiSelectMode && !this.filesTabActive) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            if (this.titleImage.getVisibility() == View.VISIBLE) {
                this.titleImage.setVisibility(View.GONE);
            }
            this.toolbar.setTitle(getResources().getString(R.string.multi_select_title) + "(" + this.selectedCountText + ")");
            this.searchMenuItem.setVisible(false);
            this.sortMenuItem.setVisible(false);
            this.selectAllMenuItem.setVisible(true);
            // Replacing the navigation icon and click here also replaces the drawer toggle's,
            // which is why the other branches build a new toggle to restore them.
            this.toolbar.setNavigationIcon(R.drawable.ic_nav_back);
            this.toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
            setDrawerLocked(true);
        } else if (this.filesTabActive && !this.multiSelectMode) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            if (this.titleImage.getVisibility() == View.GONE) {
                this.titleImage.setVisibility(View.VISIBLE);
            }
            this.selectAllMenuItem.setVisible(false);
            this.searchMenuItem.setVisible(true);
            this.sortMenuItem.setVisible(true);
            ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.app_name, R.string.status_bar_notification_info_overflow);
            actionBarDrawerToggle.syncState();
            if (this.menuDrawerToggle != null) {
                this.drawerLayout.removeDrawerListener(this.menuDrawerToggle);
            }
            this.menuDrawerToggle = actionBarDrawerToggle;
            this.drawerLayout.addDrawerListener(actionBarDrawerToggle);
            this.selectedCountText = null;
            // Passing false and -1 tells the file list to leave selection mode, so returning to
            // the files state drops any leftover selection.
            this.fileListFragment.setSelectionMode(false, -1);
            // The drawer stays locked while the search bar is open, matching the lock set in
            // setSearchMode.
            setDrawerLocked(this.searchBarLayout.getVisibility() == View.VISIBLE);
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            if (this.titleImage.getVisibility() == View.GONE) {
                this.titleImage.setVisibility(View.VISIBLE);
            }
            this.searchMenuItem.setVisible(false);
            this.selectAllMenuItem.setVisible(false);
            this.sortMenuItem.setVisible(false);
            ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.app_name, R.string.status_bar_notification_info_overflow);
            actionBarDrawerToggle.syncState();
            if (this.menuDrawerToggle != null) {
                this.drawerLayout.removeDrawerListener(this.menuDrawerToggle);
            }
            this.menuDrawerToggle = actionBarDrawerToggle;
            this.drawerLayout.addDrawerListener(actionBarDrawerToggle);
            setDrawerLocked(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Forwards the result to every fragment the FragmentManager holds, skipping null entries, so
     * whichever page made the request receives it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (int index = 0; index < fragmentList.size(); index++) {
            Fragment fragment = fragmentList.get(index);
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Shows an ad dialog queued while the activity was away, then rebuilds the menu so it matches
     * flags that may have changed meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (AdsUtils2.hasPendingDialog()) {
            AdsUtils2.showPendingDialog(this);
        }
        invalidateOptionsMenu();
    }

    /**
     * Showing acts only while the toolbar is visible: it swaps in the search bar, optionally
     * focuses it with the keyboard, and locks the drawer. Hiding acts only while the search bar is
     * visible. Clearing the text fires the watcher with an empty string, which turns the file
     * filter off.
     */
    public void setSearchMode(boolean show, boolean showKeyboard, boolean clearText) {
        if (show) {
            if (this.toolbar.getVisibility() == View.VISIBLE) {
                this.toolbar.setVisibility(View.GONE);
                if (this.searchBarLayout.getVisibility() == View.GONE) {
                    this.searchBarLayout.setVisibility(View.VISIBLE);
                }
                if (showKeyboard) {
                    EditTextHelper.focusAndShowKeyboard(this.searchEditText, this);
                }
                setDrawerLocked(true);
                return;
            }
            return;
        }
        if (this.searchBarLayout.getVisibility() == View.VISIBLE) {
            this.searchBarLayout.setVisibility(View.GONE);
            if (this.toolbar.getVisibility() == View.GONE) {
                this.toolbar.setVisibility(View.VISIBLE);
            }
            EditTextHelper.hideKeyboard(this.searchEditText);
            if (clearText) {
                this.searchEditText.setText("");
            }
            setDrawerLocked(false);
        }
    }

    /**
     * Part of the recording callback; a failed save shows a short toast.
     */
    @Override
    public void onSaveError() {
        Toast.makeText(getApplicationContext(), getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
    }

    /**
     * The multi-select back arrow leads here, and the file list fragment decides how to leave
     * selection.
     */
    private void onNavigationClick(View view) {
        this.fileListFragment.handleBackPress();
    }

    private void updateRecordingItem(final long elapsed) {
        this.recorderFragment.showTime(elapsed);
    }

    public View getSettingMenuLayout() {
        return this.settingMenuLayout;
    }

    /**
     * Passes the recorder's error value to the recording page unchanged.
     */
    @Override
    public void onRecordError(int error) {
        this.recorderFragment.showError(error);
    }

    /**
     * Forwards each sample's time and amplitude to the recording page on the calling thread,
     * unlike onElapsed.
     */
    @Override
    public void onSample(final long time, int amplitude) {
        this.recorderFragment.onRecordingProgress(time, amplitude);
    }

    public boolean isMultiSelectMode() {
        return this.multiSelectMode;
    }

    public View getThemeMenuLayout() {
        return this.themeMenuLayout;
    }

    public NoScrollViewPager getViewPager() {
        return this.viewPager;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Sends the whole task to the background without finishing the activity, so recording state
     * and the service binding remain.
     */
    public void moveToBackground() {
        moveTaskToBack(true);
    }

    public void reloadFileList() {
        this.fileListFragment.reloadRecords();
    }

    /**
     * Writes sortMode back to preferences; onDestroy calls it, so the last chosen mode survives.
     */
    public void saveCurrentSortMode() {
        this.preferences.edit().putString("sort_mode", this.sortMode).apply();
    }

    /**
     * Posts to the UI thread with runOnUiThread, so the recorder can report elapsed time from any
     * thread; updateRecordingItem then passes it to the recording page.
     */
    @Override
    public void onElapsed(final long elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.updateRecordingItem(elapsed);
            }
        });
    }

    /**
     * Stored as text for the multi-select title; the toolbar shows it only at the next
     * onPrepareOptionsMenu, so callers must invalidate the menu afterwards.
     */
    public void setSelectedCount(int count) {
        this.selectedCountText = String.valueOf(count);
    }
}
