/*
 * Builds interstitial wrappers for the shared AdLoader, picking the SDK wrapper by the AdInfo
 * subtype of each slot.
 */
package com.pelrizo.support.ad.business

import android.app.Activity
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.loader.InterstitialAdWrapper
import com.pelrizo.support.ad.base.loader.AdLoader
import com.pelrizo.support.ad.base.model.AdType
import com.pelrizo.support.ad.baidu.ads.BaiduInterstitialAd2
import com.pelrizo.support.ad.baidu.info.BaiduAdInfo
import com.pelrizo.support.ad.gdt.ads.GdtInterstitialAd
import com.pelrizo.support.ad.gdt.info.GdtAdInfo
import com.pelrizo.support.ad.ks.bidding.KsBiddingAd
import com.pelrizo.support.ad.ks.slot.KsInterstitialAdLoader
import com.pelrizo.support.ad.pangolin.info.PangolinAdInfo
import com.pelrizo.support.ad.pangolin.feed.PangolinFullScreenAdLoader

class InterstitialLoader(private val context: Activity) : AdLoader<InterstitialAdWrapper<*, *>> {
    /**
     * Stays null until resolveAdType finds the interstitial key in the config's bd list; while
     * null, the shared loader skips bid settlement, so resolveAdType must run before loading.
     */
    override var adType: String? = null
        private set

    override fun getContext(): Activity {
        return context
    }

    override fun createAd(data: AdInfo): InterstitialAdWrapper<*, *>? {
        // An unrecognized AdInfo yields null, which the loader treats as a slot to skip.
        return when (data) {
            is GdtAdInfo -> GdtInterstitialAd(data, getContext())
            is KsBiddingAd -> KsInterstitialAdLoader(data, getContext())
            is PangolinAdInfo -> PangolinFullScreenAdLoader(data, getContext())
            is BaiduAdInfo -> BaiduInterstitialAd2(data, getContext())
            else -> null
        }
    }

    fun resolveAdType() {
        AdManager.config()?.bd?.let {
            val type = AdType.INTERSTITIAL
            // If the key is absent, adType keeps its earlier value rather than being reset.
            it.takeIf { bd -> bd.contains(type.key) }?.let { adType = type.key }
        }
    }
}
