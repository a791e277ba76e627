/*
 * Shows the same billing screen as the portrait-only activity but chooses by orientation.
 * Landscape gets the landscape fragment and the landscape navigation-bar setting; any other
 * orientation gets the portrait ones. The choice is made once per onCreate from the current
 * configuration, and the Intent's extras become the chosen fragment's arguments.
 */
package fenvaro.iab.lib.vip.activity

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import fenvaro.iab.lib.vip.R

class KuxunVipBillingActivity2 : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. 开启全屏（内容延伸到状态栏和导航栏下方）
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT)
        )

        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)

        // Any orientation other than landscape, including undefined or square, counts as portrait.
        val isPortrait = resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

        // 2. 状态栏控制
        windowInsetsController.isAppearanceLightStatusBars = false

        // 3. 导航栏控制
        val islightNav = if (isPortrait)
            resources.getBoolean(R.bool.kuxun_iab_vip_light_nav_portrait)
        else
            resources.getBoolean(R.bool.kuxun_iab_vip_light_nav_landscape)
        windowInsetsController.isAppearanceLightNavigationBars = islightNav

        setContentView(R.layout._kuxun_iab_vip_billing)
        // Both fragments go into the same container id, so one layout serves both orientations.
        val content = if (isPortrait) KuxunVipBillingFragmentP() else KuxunVipBillingFragmentL()
        content.arguments = intent.extras
        supportFragmentManager.beginTransaction()
            .replace(R.id._kuxun_iab_div_content, content)
            .commit()
    }
}
