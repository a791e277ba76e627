/*
 * Base activity that applies a saved light or dark preference, inflates a data-binding layout and
 * runs the subclass setup hooks. onCreate calls applyTheme, then initBinding, then onInitData,
 * onInitView and onInitListener in that order, so binding can be used from the first hook on.
 * applyTheme reads the "theme" int from default shared preferences and resolves "follow system" to
 * on or off. It then sets the app-wide night mode, the activity theme and the shade of the status
 * and navigation bar icons to match.
 */
package cn.fenvaro.soundrecorder.backup.ui.activity

import android.app.UiModeManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import cn.fenvaro.soundrecorder.R
import com.gyf.immersionbar.ImmersionBar

abstract class BaseDataBindingActivity<V : ViewDataBinding> : AppCompatActivity() {
    protected lateinit var binding: V
    //夜间模式 1跟随系统2关闭3开启
    private var themeMode: Int = 3
    /**
     * Resolved mode, using the same codes as themeMode; applyTheme replaces 1 with 2 or 3.
     */
    private var nightMode: Int = 2
    private var preferences: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before initBinding, so setTheme is applied before setContentView inflates the
        // layout.
        applyTheme()
        initBinding()
        onInitData()
        onInitView()
        onInitListener()

    }

    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            return
        }
        // Above API 24 the activity attaches to a new context built from newBase's current
        // configuration.
        if (Build.VERSION.SDK_INT > 24) {
            val configuration = newBase.resources.configuration
            val context = newBase.createConfigurationContext(configuration)
            super.attachBaseContext(context)
        } else {
            super.attachBaseContext(newBase)
        }
    }

    @LayoutRes
    abstract fun getLayoutId(): Int

    protected fun initBinding() {
        binding = DataBindingUtil.setContentView(this, getLayoutId())
        binding.lifecycleOwner = this
    }

    protected open fun applyTheme() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        preferences?.let {
            themeMode = it.getInt("theme", 3)
            nightMode = themeMode
            // Example: a stored 1 with UiModeManager reporting MODE_NIGHT_YES gives 3; any other
            // report gives 2.
            if (nightMode == 1) {
                nightMode =
                    if ((getSystemService(UI_MODE_SERVICE) as UiModeManager).nightMode != UiModeManager.MODE_NIGHT_YES)
                        2 else 3
            }
            // Any value other than 2 takes the dark branch, including stored values outside 1 to
            // 3.
            if (nightMode == 2) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                setTheme(R.style.BackupAppStartLoadTranslucent)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                setTheme(R.style.BackupAppThemeDayNight)
            }
            // Light mode gets dark status-bar font and navigation icons; dark mode gets light
            // ones.
            if (nightMode == 2) {
                refreshStatusBar(statusBarDarkFont = true, navigationBarDarkIcon = true)
            } else {
                refreshStatusBar(statusBarDarkFont = false, navigationBarDarkIcon = false)
            }
        }
    }

    protected open fun onInitData() {}

    protected open fun onInitView() {}

    protected open fun onInitListener() {}

    protected open fun refreshStatusBar(
        statusBarColor: Int = R.color.content_bg,
        statusBarDarkFont: Boolean = true,
        navigationBarColor: Int = R.color.content_bg,
        navigationBarDarkIcon: Boolean = statusBarDarkFont,
    ) {
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(statusBarColor)
            .statusBarDarkFont(statusBarDarkFont)
            .navigationBarColor(navigationBarColor)
            .navigationBarDarkIcon(navigationBarDarkIcon)
            .init()
    }


    /**
     * On every call, reapplies the resources' own configuration and display metrics before
     * returning them.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        val configuration = resources.configuration
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return resources
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

}
