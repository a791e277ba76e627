// Stand-in for the maker's banner ads (ads.AdsHelper): no ad is served, so every banner request
// reports a failed load and the container stays empty.
package ads

import android.app.Activity
import android.app.Application
import android.view.ViewGroup
import admodel.AdInfo
import adlistener.AdLoadCallback

class AdsHelper private constructor() {

    fun showBanner(activity: Activity, container: ViewGroup, callback: AdLoadCallback<AdInfo?>? = null) {
        callback?.onAdFailed("no ad")
    }

    fun showAlternateBanner(activity: Activity, container: ViewGroup, callback: AdLoadCallback<AdInfo?>? = null) {
        callback?.onAdFailed("no ad")
    }

    fun destroyBanner(container: ViewGroup) = container.removeAllViews()

    fun destroyAlternateBanner(container: ViewGroup) = container.removeAllViews()

    companion object {
        private val instance = AdsHelper()

        @JvmStatic
        fun getInstance(application: Application) = instance
    }
}
