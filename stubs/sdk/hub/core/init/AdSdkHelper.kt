// Stand-in for the ad-hub SDK (an ad service, not rebuilt here): it notes the app group it was started for.
package sdk.hub.core.init

import android.app.Activity

class AdSdkHelper private constructor() {
    var group: String? = null
        private set

    fun init(activity: Activity, group: String) {
        this.group = group
    }

    companion object {
        private val instance = AdSdkHelper()

        @JvmStatic
        fun getInstance() = instance
    }
}
