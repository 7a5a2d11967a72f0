/*
 * Builds reward-video wrappers for the shared AdLoader, choosing the SDK wrapper by AdInfo
 * subtype.
 */
package com.pelrizo.support.ad.business

import android.app.Activity
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.loader.AdLoaderHolder
import com.pelrizo.support.ad.base.loader.AdLoader
import com.pelrizo.support.ad.baidu.info.BaiduAdInfo
import com.pelrizo.support.ad.baidu.ads.BaiduRewardVideoAd
import com.pelrizo.support.ad.gdt.ads.GdtRewardVideoAd
import com.pelrizo.support.ad.gdt.info.GdtAdInfo
import com.pelrizo.support.ad.ks.bidding.KsBiddingAd
import com.pelrizo.support.ad.ks.slot.KsRewardVideoAdLoader
import com.pelrizo.support.ad.pangolin.info.PangolinAdInfo
import com.pelrizo.support.ad.pangolin.feed.PangolinRewardAdLoader

class RewardLoader(private val context: Activity) : AdLoader<AdLoaderHolder<*, *>> {
    /**
     * Always null, so the shared loader returns from bid settlement before marking a winner or
     * reporting losses.
     */
    override val adType: String? = null

    override fun getContext(): Activity {
        return context
    }

    override fun createAd(data: AdInfo): AdLoaderHolder<*, *>? {
        // Unknown AdInfo subtypes give null and the loader moves on to the next slot.
        return when (data) {
            is GdtAdInfo -> GdtRewardVideoAd(data, getContext())
            is KsBiddingAd -> if (data.hasBidResult() && data.wrapper is KsRewardVideoAdLoader) {
                data.wrapper as KsRewardVideoAdLoader
            } else {
                KsRewardVideoAdLoader(data, getContext())
            }

            is PangolinAdInfo -> PangolinRewardAdLoader(data, getContext())
            is BaiduAdInfo -> BaiduRewardVideoAd(data, getContext())
            else -> null
        }
    }
}
