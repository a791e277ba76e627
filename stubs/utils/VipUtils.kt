// Stand-in for the maker's VIP/billing state: answers unpaid; only a test's own call to setVip
// changes it. openVipPage starts the VIP purchase screen.
package utils

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import fenvaro.iab.lib.vip.activity.KuxunVipBillingActivity

object VipUtils {
    private var vip = false
    private val listeners = ArrayList<OnVipStateListener>()

    interface OnVipStateListener {
        fun onVipStateChanged(isVip: Boolean)
    }

    @JvmStatic
    fun isVip(context: Context) = vip

    @JvmStatic
    fun setVip(isVip: Boolean) {
        vip = isVip
        listeners.toList().forEach { it.onVipStateChanged(isVip) }
    }

    @JvmStatic
    fun addVipStateListener(activity: ComponentActivity, listener: OnVipStateListener) {
        listeners.add(listener)
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) listeners.remove(listener)
        })
    }

    @JvmStatic
    fun openVipPage(context: Context) = KuxunVipBillingActivity.Launcher(context).start()
}
