// Stand-in for the maker's analytics: no analytics service, the event is only logged.
package analytics

import android.content.Context
import android.util.Log

object EventTracker {
    @JvmStatic
    fun track(context: Context, event: String) {
        Log.d("EventTracker", event)
    }
}
