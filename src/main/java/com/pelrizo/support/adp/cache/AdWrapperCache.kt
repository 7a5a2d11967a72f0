/*
 * Keeps bidding ads in per-slot lists ordered by price and passes each platform's cache size to
 * clearOutCache. putWrapper prunes invalid entries, optionally reports the incoming ad depending
 * on its platform's switch, files it under adInfo.adSlot, then sorts every list from high to low
 * price. adMapData is the shared store used by filterCache, putWrapper and the inherited
 * BiddingCache methods. creatMixWrapperClient supplies a FeedLoader built from the same size and
 * activity.
 */
package com.pelrizo.support.adp.cache

import android.app.Activity
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.AdPlatform
import com.pelrizo.support.ad.base.model.AdType
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.ad.base.loader.AdWrapper
import com.pelrizo.support.ad.base.loader.size.AdSize
import com.pelrizo.support.ad.base.wrapper.AdWrapper as BaseAdWrapper
import com.pelrizo.support.ad.business.FeedLoader
import com.pelrizo.support.adp.bidding.BiddingCache
import com.pelrizo.support.adp.reward.AdConfig

/**
 * adKey becomes AdType.INFO.key only when AdManager.config()?.bd contains that key; a missing
 * config or bd gives null.
 */
class AdWrapperCache(
    private val adSize: AdSize, override val context: Activity,
    // 默认取信息流的key，仅当配置中包含该key时
    override val adKey: String? = AdManager.config()?.bd?.takeIf { it.contains(AdType.INFO.key) }
        ?.let { AdType.INFO.key },
    override val bidConcurrentCount: Int = AdConfig.bidInfoConcurrentCount,
    override val bidBDServeCount: Int = AdConfig.bidInfoBDServeCount,
    override val bidGTServeCount: Int = 1,
    override val bidKSServeCount: Int = 1,
    override val bidTTServeCount: Int = 1,
    override val supportAdn: String = AdConfig.bidInfoADN,
    // 缓存容器
    override val adMapData: MutableMap<String, MutableList<AdWrapper<*, *>>> = mutableMapOf()
) : BiddingCache<AdWrapper<*, *>, FeedLoader> {

    override fun bidServeReportPP(adInfo: AdInfo) {
        super.bidServeReportPP(adInfo)
    }

    override fun clearOutCache(valueBiddingCC: Int, rewardList: MutableList<AdWrapper<*, *>>) {
        super.clearOutCache(valueBiddingCC, rewardList)
    }

    // Removes invalid wrappers in place; a slot whose list becomes empty keeps its empty list in
    // the map.
    override fun filterCache() {
        adMapData.forEach {
            it.value.removeIf { !it.isValid() }
        }
    }

    // 数据层：拼接竞价数据和普通数据
    override fun getAdWrapper(): MutableList<AdWrapper<*, *>> = super.getAdWrapper()

    override fun loadAd() {
        super.loadAd()
    }

    override fun putWrapper(wrapper: BaseAdWrapper) {
        this.filterCache()
        // filterCache has already run at this point, so even a wrapper that is ignored here still
        // causes invalid entries to be pruned.
        var ads = wrapper as? AdWrapper<*, *> ?: return
        // 各平台开关为1时上报
        when (ads.adInfo.adSlot) {
            // Slots other than these four are stored without any report.
            AdPlatform.BD.value -> {
                if (AdConfig.bidBDServeReportPP == 1) {
                    bidServeReportPP(ads.adInfo)
                }
            }

            AdPlatform.GDT.value -> {
                if (AdConfig.bidGTServeReportPP == 1) {
                    bidServeReportPP(ads.adInfo)
                }
            }

            AdPlatform.KS.value -> {
                if (AdConfig.bidKSServeReportPP == 1) {
                    bidServeReportPP(ads.adInfo)
                }
            }

            AdPlatform.PANGlE.value -> {
                if (AdConfig.bidTTServeReportPP == 1) {
                    bidServeReportPP(ads.adInfo)
                }
            }
        }
        // 写入
        if (adMapData.get(ads.adInfo.adSlot) == null) {
            adMapData.put(ads.adInfo.adSlot, mutableListOf())
        }
        adMapData.get(ads.adInfo.adSlot)?.add(ads)
        // 排序后，将各广告组淘汰超出缓存数量的item
        adMapData.forEach {
            // Every slot is re-sorted on each insert, not just the one that received the ad.
            if (it.value.size > 1) {
                it.value.sortWith(WrapperComparator())
            }
            when (it.key) {
                AdPlatform.BD.value -> {
                    // BD keeps the configurable AdConfig.bidInfoBDCC, while GDT, KS and PANGlE are
                    // passed 1; other slot keys are sorted but not passed to clearOutCache.
                    clearOutCache(AdConfig.bidInfoBDCC, it.value)
                }

                AdPlatform.GDT.value -> {
                    clearOutCache(1, it.value)
                }

                AdPlatform.KS.value -> {
                    clearOutCache(1, it.value)
                }

                AdPlatform.PANGlE.value -> {
                    clearOutCache(1, it.value)
                }
            }
        }
    }

    override fun removeCacheAdWithReport(wrapper: AdWrapper<*, *>, adInfo: AdInfo?) {
        super.removeCacheAdWithReport(wrapper, adInfo)
    }

    override fun creatMixWrapperClient(): FeedLoader {
        return FeedLoader(adSize, context)
    }

    // 竞价广告排序：按价格从高到低
    class WrapperComparator() : Comparator<AdWrapper<*, *>> {
        override fun compare(
            ad1: AdWrapper<*, *>,
            ad2: AdWrapper<*, *>
        ): Int {
            // The arguments are swapped so higher prices come first: with ad1 at 5 and ad2 at 8,
            // compareValues(8, 5) is positive, which places ad2 before ad1.
            var ad2Price = PriceUtil.price(ad2.adInfo.or)
            return compareValues(ad2Price, PriceUtil.price(ad1.adInfo.or))
        }
    }
}
