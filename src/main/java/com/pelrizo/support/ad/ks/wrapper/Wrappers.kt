package com.pelrizo.support.ad.ks.wrapper

import com.kwad.sdk.api.KsInterstitialAd
import com.kwad.sdk.api.KsRewardVideoAd
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker

/**
 * A loaded Kuaishou interstitial with its ad key, for its click events.
 */
class KsInterstitialAdWrapper(val ad: KsInterstitialAd, val adKey: String) {
    fun onClicked() {
        AdEventTracker.reportEvent(AdManager.getContext(), "ads_click_event", "快手插屏点击_$adKey")
    }
}

/**
 * A loaded Kuaishou reward video with its ad key, for its click events.
 */
class KsRewardVideoAdWrapper(val ad: KsRewardVideoAd, val adKey: String) {
    fun onClicked() {
        AdEventTracker.reportEvent(AdManager.getContext(), "ads_click_event", "快手激励点击_$adKey")
    }
}
