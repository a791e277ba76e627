// Stand-in for the maker's ad lifecycle binding: empties the ad container when the screen ends.
package adlifecycle

import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

object AdLifecycle {
    @JvmStatic
    fun bind(lifecycle: Lifecycle, container: ViewGroup) {
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) container.removeAllViews()
        })
    }
}
