// Part of the analytics tracker stand-in (see AnalyticsSdk): the pages on screen, by activity class name.
package sdk.analytics.tracker.page

import android.app.Activity

object EventReporter {
    val shown: MutableSet<String> = java.util.Collections.synchronizedSet(LinkedHashSet())

    @JvmStatic
    fun pageStart(activity: Activity) {
        shown.add(activity.javaClass.name)
    }

    @JvmStatic
    fun pageEnd(activity: Activity) {
        shown.remove(activity.javaClass.name)
    }
}
