package com.pelrizo.support.ad.pangolin.holder

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker

/**
 * A loaded Pangle full-screen video with its ad key, for its click and download events.
 */
class FullScreenAdHolder(val ad: TTFullScreenVideoAd, val adKey: String) {
    fun onAdClicked() {
        AdEventTracker.reportEvent(AdManager.getContext(), "ads_click_event", "头条插屏点击_$adKey")
    }
}

/**
 * A loaded Pangle reward video with its ad key, for its click and download events.
 */
class RewardAdHolder(val ad: TTRewardVideoAd?, val adKey: String) {
    fun onAdClicked() {
        AdEventTracker.reportEvent(AdManager.getContext(), "ads_click_event", "头条激励点击_$adKey")
    }
}
