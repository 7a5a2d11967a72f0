package com.pelrizo.support.ad.gdt.report

import com.qq.e.ads.interstitial2.UnifiedInterstitialAD
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.splash.SplashAD
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker

/**
 * Counts a click on a GDT interstitial.
 */
class InterstitialClickReporter(private val ad: UnifiedInterstitialAD?, private val adKey: String) {
    fun report() {
        AdEventTracker.reportEvent(AdManager.getContext(), "ads_click_event", "广点通插屏点击_$adKey")
    }
}

/**
 * Counts a click on a GDT reward video.
 */
class RewardClickReporter(private val ad: RewardVideoAD?, private val adKey: String) {
    fun report() {
        AdEventTracker.reportEvent(AdManager.getContext(), "ads_click_event", "广点通激励点击_$adKey")
    }
}

/**
 * Counts a click on a GDT splash ad.
 */
class ClickTracker(private val ad: SplashAD?, private val adKey: String) {
    fun track() {
        AdEventTracker.reportEvent(AdManager.getContext(), "ads_click_event", "广点通开屏点击_$adKey")
    }
}
