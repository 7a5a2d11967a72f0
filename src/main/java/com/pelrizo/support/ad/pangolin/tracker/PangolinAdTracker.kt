package com.pelrizo.support.ad.pangolin.tracker

import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker

/**
 * Counts the clicks on a Pangle feed ad.
 */
class PangolinAdTracker(private val ad: Any?, private val adKey: String) {
    fun trackClick() {
        AdEventTracker.reportEvent(AdManager.getContext(), "ads_click_event", "头条信息流点击_$adKey")
    }
}
