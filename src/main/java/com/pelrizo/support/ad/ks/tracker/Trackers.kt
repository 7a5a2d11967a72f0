package com.pelrizo.support.ad.ks.tracker

import com.kwad.sdk.api.KsFullScreenVideoAd
import com.kwad.sdk.api.KsNativeAd
import com.kwad.sdk.api.KsSplashScreenAd
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker

/**
 * Counts a click on a Kuaishou full-screen video.
 */
class KsFullScreenAdTracker(private val ad: KsFullScreenVideoAd, private val adKey: String) {
    fun reportClick() {
        AdEventTracker.reportEvent(AdManager.getContext(), "ads_click_event", "快手全屏点击_$adKey")
    }
}

/**
 * Counts a click on a Kuaishou splash ad.
 */
class KsAdTracker(private val ad: KsSplashScreenAd, private val adKey: String) {
    fun trackClick() {
        AdEventTracker.reportEvent(AdManager.getContext(), "ads_click_event", "快手开屏点击_$adKey")
    }
}

/**
 * Counts the clicks on a Kuaishou feed ad.
 */
class KsNativeAdTracker(private val ad: KsNativeAd, private val adKey: String) {
    fun trackClick() {
        AdEventTracker.reportEvent(AdManager.getContext(), "ads_click_event", "快手信息流点击_$adKey")
    }
}
