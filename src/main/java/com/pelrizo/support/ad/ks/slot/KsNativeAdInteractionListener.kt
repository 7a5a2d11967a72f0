package com.pelrizo.support.ad.ks.slot

import android.view.View
import com.kwad.sdk.api.KsNativeAd
import com.pelrizo.support.ad.ks.bidding.KsBiddingAd
import com.pelrizo.support.ad.ks.tracker.KsNativeAdTracker

/**
 * Sends a Kuaishou feed ad's show and click to its slot's tracking URLs.
 */
class KsNativeAdInteractionListener(
    private val bidAd: KsBiddingAd,
    private val tracker: KsNativeAdTracker
) : KsNativeAd.AdInteractionListener {
    override fun onAdClicked(view: View?, ad: KsNativeAd?) {
        bidAd.reportCus()
        tracker.trackClick()
    }

    override fun onAdShow(ad: KsNativeAd?) {
        bidAd.reportSus()
    }
}
