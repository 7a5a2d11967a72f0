/*
 * Reports an ad event to the analytics EventReporter as a map of the label to 1.0, also logging it
 * in debug builds.
 */
package com.pelrizo.support.ad.base.event

import analytics.sdk.event.core.EventReporter
import android.content.Context
import android.util.Log
import com.pelrizo.support.utils.utils.DebugFlags
import kotlin.jvm.JvmStatic

object AdEventTracker {
    @JvmStatic
    fun reportEvent(context: Context?, event: String?, label: String?) {
        // A null context, event or label drops the event silently.
        if (label != null && event != null && context != null) {
            if (DebugFlags.isDebug) {
                Log.i("AdEventTag", "$event - $label")
            }
            val hashMap: HashMap<String, Double> = HashMap()
            hashMap[label] = 1.0
            EventReporter.report(context, event, hashMap)
        }
    }
}
