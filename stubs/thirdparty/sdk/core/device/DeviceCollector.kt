// Stand-in for the bundled third-party SDK core (device collection, push, set-up and event tracking services that
// cannot be had here): each part notes that it was started, and the tracker keeps its listener.
package thirdparty.sdk.core.device

import android.app.Activity

class DeviceCollector private constructor(private val activity: Activity) {
    fun start() {
        started = true
    }

    companion object {
        var started = false
            private set

        @JvmStatic
        fun with(activity: Activity) = DeviceCollector(activity)
    }
}
