/*
 * Opens the VIP billing screen and fills it with the portrait billing fragment. Callers build the
 * Intent through Launcher, whose setters store a type and a title as extras and can be chained
 * before start. onCreate draws behind transparent system bars, picks icon colours for them,
 * inflates the container layout and hands the Intent's extras to the fragment as its arguments.
 */
package fenvaro.iab.lib.vip.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import keys.IntentKeys
import fenvaro.iab.lib.vip.R

class KuxunVipBillingActivity : AppCompatActivity() {

    /**
     * Each Launcher owns one Intent, so calling a setter twice overwrites the earlier extra under
     * the same key.
     */
    class Launcher(private val context: Context) {

        private val intent = Intent(context, KuxunVipBillingActivity::class.java)

        fun setType(value: Int): Launcher {
            intent.putExtra(IntentKeys.typeKey(), value)
            return this
        }

        fun setTitle(value: String): Launcher {
            intent.putExtra(IntentKeys.titleKey(), value)
            return this
        }

        fun start() = context.startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /******** Edge-to-Edge 适配逻辑 ********/

        // 1. 开启全屏（内容延伸到状态栏和导航栏下方）
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT)
        )

        // 2. 状态栏、导航栏总体控制，设置图标的颜色
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // False asks for light status bar icons, which suit a dark backdrop behind the transparent
        // bar.
        windowInsetsController.isAppearanceLightStatusBars = false

        // 3. 导航栏按钮颜色
        val isLightNav = resources.getBoolean(R.bool.kuxun_iab_vip_light_nav_portrait)
        windowInsetsController.isAppearanceLightNavigationBars = isLightNav

        setContentView(R.layout._kuxun_iab_vip_billing)
        
        val content = KuxunVipBillingFragmentP()
        // Passing the extras on lets the fragment see the type and title set through Launcher;
        // with no extras the arguments are null.
        content.arguments = intent.extras
        supportFragmentManager.beginTransaction()
            .replace(R.id._kuxun_iab_div_content, content)
            .commit()
    }
}
