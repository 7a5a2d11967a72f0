package com.pelrizo.support.ad.pangolin.wrapper

import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker

/**
 * A loaded Pangle splash ad with its ad key, for its click and download events.
 */
class PangolinAdWrapper(val ad: CSJSplashAd, val adKey: String) {
    fun notifyClick() {
        AdEventTracker.reportEvent(AdManager.getContext(), "ads_click_event", "头条开屏点击_$adKey")
    }
}
