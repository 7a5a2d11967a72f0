// Stand-in for the analytics tracker SDK (an analytics service, not rebuilt here): it keeps its app group and the
// pages shown (see EventReporter).
package sdk.analytics.tracker.core

import android.app.Activity

class AnalyticsSdk private constructor() {
    var group: String? = null
        private set

    fun init(activity: Activity, group: String) {
        this.group = group
    }

    companion object {
        private val instance = AnalyticsSdk()

        @JvmStatic
        fun getInstance() = instance
    }
}
