/*
 * Caches loaded reward ads for one activity in a map keyed by adSlot. Each list is kept sorted by
 * parsed price, highest first, and capped per platform. loadAd prunes the cache and runs a
 * BiddingListLoader for the reward key. Each returned ad either gets a low-price loss report or is
 * loaded with RewardLoader and stored through putWrapper. putWrapper can report losses against the
 * current top price and rejects KS loaders whose ecpm disagrees with the computed price, then
 * sorts and trims. getRewardWrapper prunes and returns every slot merged by price; callers then
 * remove the entry they used with removeCacheReward or removeCacheRewardWithReport.
 */
package com.pelrizo.support.adp.reward.bid

import android.app.Activity
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.AdPlatform
import com.pelrizo.support.ad.base.BiddingAdInfo
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.ad.base.loader.LossReason
import com.pelrizo.support.ad.base.model.AdType
import com.pelrizo.support.ad.base.i.SourceType
import com.pelrizo.support.ad.business.RewardLoader
import com.pelrizo.support.ad.ks.slot.KsRewardVideoAdLoader
import com.pelrizo.support.adp.reward.AdConfig
import com.pelrizo.support.adp.reward.AdLogReporter
import com.pelrizo.support.adp.reward.model.RewardWrapperModel

class RewardCache(val activity: Activity) {

    private var KEY_EXTRA_OPT_ZG = "keyExtraOptZg"

    /**
     * Maps each adSlot to its cached wrappers. After putWrapper, each list is in descending
     * parsed-price order, and the top and lowest lookups rely on that order.
     */
    private var rewardMapData: MutableMap<String, MutableList<RewardWrapperModel>> =
        mutableMapOf()

    /**
     * Prunes invalid, expired or disabled entries first, so the returned list holds only entries
     * usable at the moment of the call.
     */
    fun getRewardWrapper(): List<RewardWrapperModel> {
        filterCache()
        return getSortRewardList()
    }

    /**
     * Reports a LOW_PRICE loss when the new ad's price does not exceed the top cached price for
     * its slot; equal prices also lose. This only reports: putWrapper still caches the ad
     * afterwards.
     */
    private fun bidServeReportPP(ad: AdInfo) {
        val adPP = PriceUtil.parsePrice(ad.or)

        val topWrapper = getTopBiddingWrapper(ad.adSlot)
        if (adPP <= PriceUtil.parsePrice(topWrapper?.wrapper?.adInfo?.or)) {
            if (ad is BiddingAdInfo) {
                ad.reportLoss(AdManager.biddingWinner(), LossReason.LOW_PRICE)
            }
        }
    }

    internal fun putWrapper(wrapperList: MutableList<RewardWrapperModel>) {
        filterCache()
        // region 快手特殊处理 过滤预请求
        wrapperList.forEach {
            // The pre-insert loss report runs only when that platform's report switch equals 1.
            // Slots outside the four platforms are never reported here.
            if (it.wrapper.adInfo.adSlot == AdPlatform.BD.value) {
                if (AdConfig.bidBDServeReportPP == 1)
                    bidServeReportPP(it.wrapper.adInfo)
            } else if (it.wrapper.adInfo.adSlot == AdPlatform.GDT.value) {
                if (AdConfig.bidGTServeReportPP == 1)
                    bidServeReportPP(it.wrapper.adInfo)
            } else if (it.wrapper.adInfo.adSlot == AdPlatform.KS.value) {
                if (AdConfig.bidKSServeReportPP == 1)
                    bidServeReportPP(it.wrapper.adInfo)
            } else if (it.wrapper.adInfo.adSlot == AdPlatform.PANGlE.value) {
                if (AdConfig.bidTTServeReportPP == 1)
                    bidServeReportPP(it.wrapper.adInfo)
            }
            // Creates the slot list on first sight, so the adds below always have a target.
            if (rewardMapData[it.wrapper.adInfo.adSlot] == null) {
                rewardMapData[it.wrapper.adInfo.adSlot] = mutableListOf()
            }
            // A KS loader is cached only when getEcpm equals the price calculated from `or`. A
            // null or different ecpm discards the entry and sends a bidding_error event with both
            // values.
            if (it.wrapper is KsRewardVideoAdLoader) {
                // 快手的 特殊处理
                val kspp = it.wrapper.adInfo.or ?: ""
                val fkp = PriceUtil.calcPrice(kspp)

                val cpp = it.wrapper.getEcpm()
                // 快手特殊 判断价格对不对
                if (cpp != null && cpp == fkp) {
                    rewardMapData[it.wrapper.adInfo.adSlot]?.let { list ->
                        list.add(it)
                    }
                } else {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bidding_error",
                        "快手竞价不一致，缓存丢弃_${it.wrapper.getEcpm()}_$fkp"
                    )
                }
            } else {
                rewardMapData[it.wrapper.adInfo.adSlot]?.let { list ->
                    list.add(it)
                }
            }
        }
        // 对列表进行排序
        rewardMapData.entries.forEach {
            if (it.value.size > 1)
                // The comparator passes next before prev, so higher prices sort first.
                it.value.sortWith(Comparator { prev, next ->
                    compareValues(
                        PriceUtil.parsePrice(next.wrapper.adInfo.or),
                        PriceUtil.parsePrice(prev.wrapper.adInfo.or)
                    )
                })
            // After sorting, each platform's list is trimmed to its CC setting. Other slots are
            // sorted but never trimmed.
            when (it.key) {
                AdPlatform.BD.value -> {
                    clearOutCache(AdConfig.bidBDCC, it.value)
                }
                AdPlatform.GDT.value -> {
                    clearOutCache(AdConfig.bidGTCC, it.value)
                }
                AdPlatform.KS.value -> {
                    clearOutCache(AdConfig.bidKSCC, it.value)
                }
                AdPlatform.PANGlE.value -> {
                    clearOutCache(AdConfig.bidTTCC, it.value)
                }
            }
        }
    }

    /**
     * Removes the entries past the first valueBiddingCC, which are the cheapest ones after
     * sorting, and reports a loss for each bidding ad first. For example, five entries with a
     * limit of 3 report and remove the last two. A limit at or above the size leaves the list
     * alone.
     */
    private fun clearOutCache(
        valueBiddingCC: Int,
        rewardList: MutableList<RewardWrapperModel>
    ) {
        // 清理预请求
        if (rewardList.size > valueBiddingCC) {
            rewardList.subList(valueBiddingCC, rewardList.size).forEach {
                if (it.wrapper.adInfo is BiddingAdInfo) {
                    (it.wrapper.adInfo as BiddingAdInfo).reportLoss(
                        AdManager.biddingWinner(), LossReason.LOW_PRICE
                    )
                }
            }
            // Clearing the subList view removes those entries from the backing list itself.
            rewardList.subList(valueBiddingCC, rewardList.size).clear()
        }
    }

    /**
     * Index 0 holds the highest price, because putWrapper keeps each list sorted in descending
     * order.
     */
    private fun getTopBiddingWrapper(adSlot: String?): RewardWrapperModel? {
        if (adSlot.isNullOrBlank()) return null
        val wrappers = rewardMapData[adSlot] ?: mutableListOf()
        return if (wrappers.isEmpty()) {
            null
        } else {
            wrappers[0]
        }
    }

    /**
     * The last entry is the cheapest one in the sorted slot list.
     */
    private fun getLowestBiddingWrapper(adSlot: String?): RewardWrapperModel? {
        if (adSlot.isNullOrBlank()) return null
        val wrappers = rewardMapData[adSlot] ?: mutableListOf()
        return if (wrappers.isEmpty()) {
            null
        } else {
            wrappers.last()
        }
    }

    // 拿到当前数据排序好的列表
    private fun getSortRewardList(): List<RewardWrapperModel> {
        // Merges every slot and re-sorts globally by descending price, so the best offer across
        // all platforms comes first.
        val arRes = mutableListOf<RewardWrapperModel>()
        rewardMapData.entries.forEach {
            it.value.forEach {
                arRes.add(it)
            }
        }
        if (arRes.size > 1) {
            arRes.sortWith(Comparator { prev, next ->
                compareValues(
                    PriceUtil.parsePrice(next.wrapper.adInfo.or),
                    PriceUtil.parsePrice(prev.wrapper.adInfo.or)
                )
            })
        }
        return arRes
    }

    // 过滤过期的
    private fun filterCache() {
        // Removes an entry that is no longer valid, is older than rewardCacheTimeOut seconds, or
        // is disabled. The age uses integer seconds with a strict comparison. With a timeout of
        // 1800, an entry 1800999 ms old is kept, and one 1801000 ms old is removed.
        val listData = this.rewardMapData
        listData.forEach {
            val curTime = System.currentTimeMillis()
            val iterator = it.value.iterator()
            while (iterator.hasNext()) {
                val rewardWrapper = iterator.next()
                if (!rewardWrapper.wrapper.isValid()) {
                    iterator.remove()
                    continue
                }
                if ((curTime - rewardWrapper.cacheTime) / 1000 > AdConfig.rewardCacheTimeOut) {
                    iterator.remove()
                    continue
                }
                if (!rewardWrapper.enable) {
                    iterator.remove()
                    continue
                }
            }
        }
    }

    /**
     * 返回当前的缓存数量（三方SDK的）
     */
    private fun getOrgCacheReward(adSlot: SourceType): Int {
        // Counts the KS entries currently cached. loadAd passes this count as ksCacheCount, so the
        // loader's KS cap includes them.
        val wrappers = rewardMapData[adSlot.value] ?: mutableListOf()
        return wrappers.size
    }


    fun onDestory() {

    }

    // 移除缓存
    fun removeCacheReward(model: RewardWrapperModel) {
        // Removes the model from every slot list that contains it.
        for ((index, value) in rewardMapData) {
            if (value.contains(model)) {
                value.remove(model)
            }
        }
    }


    /**
     * Before removing the top model, reports a win for it if it is a bidding ad, passing
     * keepWrapper's adInfo or null.
     */
    fun removeCacheRewardWithReport(
        topModel: RewardWrapperModel,
        keepWrapper: RewardWrapperModel?
    ) {
        for ((index, value) in rewardMapData) {
            if (value.contains(topModel)) {
                if (topModel.wrapper.adInfo is BiddingAdInfo) {
                    (topModel.wrapper.adInfo as BiddingAdInfo).reportWin(keepWrapper?.wrapper?.adInfo)
                }
                value.remove(topModel)
            }
        }
    }


    fun loopCKload(originAd: AdInfo) {
        loadAd()
    }

    public fun loadAd() {
        filterCache()
        // The key is the reward key only when the config's bd contains it. Otherwise it is empty,
        // BiddingListLoader ends with null, and nothing loads.
        val adKey: String =
            AdManager.config()?.bd?.takeIf { it.contains(AdType.REWARD.key) }?.let { AdType.REWARD.key } ?: ""
        BiddingListLoader(adKey, getOrgCacheReward(SourceType.KS)).getCompleteBiddingListInfo(
            activity
        ) { adcache ->
            adcache?.let {
                // A null list loads nothing. Each returned ad is checked and loaded on its own.
                adcache.forEach(this::loadBiddingData)
            }
        }
    }

    /**
     * 这里执行最新的竞价
     */
    private fun loadBiddingData(info: AdInfo?) {
        info?.let {
            val info_pp = PriceUtil.parsePrice(info.or)
            // Compares the new ad with the cheapest cached one in its slot. A non-KS ad priced
            // below it gets a LOW_PRICE loss and is not loaded. For example, with 500 and 300
            // cached, a GDT ad at 200 is rejected and one at 300 loads. KS ads always load,
            // because putWrapper checks their price.
            val topWrapper = getLowestBiddingWrapper(info.adSlot)
            val tp_pp = PriceUtil.parsePrice(topWrapper?.wrapper?.adInfo?.or)

            if (info_pp < tp_pp && info.adSlot != AdPlatform.KS.value) {
                if (info is BiddingAdInfo) {
                    info.reportLoss(AdManager.biddingWinner(), LossReason.LOW_PRICE)
                }
            } else {
                // A null load result reports NO_DATA. A non-null result is stamped with the
                // current time and passed to putWrapper, which sorts and trims the slot.
                RewardLoader(activity).loadAds(mutableListOf(info)) {
                    AdLogReporter.reportLog(info, it != null)
                    if (info is BiddingAdInfo) {
                        if (it == null) {
                            info.reportLoss(AdManager.biddingWinner(), LossReason.NO_DATA)
                        }
                    }
                    it?.let {
                        val loadResult =
                            RewardWrapperModel(it, it.adInfo.adKey, System.currentTimeMillis())
                        putWrapper(mutableListOf(loadResult))
                    }
                }
            }
        }
    }

}
