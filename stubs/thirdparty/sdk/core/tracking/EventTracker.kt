// Stand-in for the bundled event-tracking service (not rebuilt here): it keeps each group's listener and sends it
// nothing, as no tracking server stands behind it.
package thirdparty.sdk.core.tracking

import android.app.Activity

class EventTracker private constructor() {
    val listeners = HashMap<String, (Map<*, *>) -> Unit>()

    fun register(activity: Activity, group: String, listener: (Map<*, *>) -> Unit) {
        listeners[group] = listener
    }

    companion object {
        private val instance = EventTracker()

        @JvmStatic
        fun getInstance() = instance
    }
}
