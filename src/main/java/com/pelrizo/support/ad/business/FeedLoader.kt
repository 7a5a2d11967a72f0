package com.pelrizo.support.ad.business

import android.app.Activity
import com.pelrizo.support.ad.baidu.ads.BaiduExpressAd
import com.pelrizo.support.ad.baidu.info.BaiduAdInfo
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.loader.AdLoader
import com.pelrizo.support.ad.base.loader.AdWrapper
import com.pelrizo.support.ad.base.loader.size.AdSize
import com.pelrizo.support.ad.base.model.AdType
import com.pelrizo.support.ad.gdt.ads.GdtNativeExpressAd
import com.pelrizo.support.ad.gdt.info.GdtAdInfo
import com.pelrizo.support.ad.ks.bidding.KsBiddingAd
import com.pelrizo.support.ad.ks.slot.NativeAdHolder
import com.pelrizo.support.ad.pangolin.feed.PangolinAdLoader
import com.pelrizo.support.ad.pangolin.info.PangolinAdInfo

/**
 * The feed (info) waterfall: each network's feed ad of [adSize]; bids are settled when the server's config
 * settles the info type by bidding.
 */
class FeedLoader(private val adSize: AdSize, private val context: Activity) : AdLoader<AdWrapper<*, *>> {
    override val adType: String?
        get() = AdType.INFO.key.takeIf { AdManager.config()?.bd?.contains(it) == true }

    override fun getContext(): Activity = context

    override fun createAd(data: AdInfo): AdWrapper<*, *>? = when (data) {
        is PangolinAdInfo -> PangolinAdLoader(data, adSize, context)
        is GdtAdInfo -> GdtNativeExpressAd(data, adSize, context)
        is KsBiddingAd -> NativeAdHolder(data, adSize, context)
        is BaiduAdInfo -> BaiduExpressAd(data, adSize, context)
        else -> null
    }
}
