/*
 * Runs header bidding for reward ads on top of an implementer's cache. The implementer supplies
 * context, config values, adMapData keyed by slot, putWrapper, filterCache and
 * creatMixWrapperClient, and the default methods run the flow. loadAd gets priced infos from
 * BiddingRequester. loadBiddingData then either reports each one as a low-price loss or loads it
 * through the mix client and hands the result to putWrapper. Readers use adWrapper or
 * exAllWrapper, which prune the cache and return every model merged and sorted by price.
 */
package com.pelrizo.support.adp.bidding.cache

import android.content.Context
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.BiddingAdInfo
import com.pelrizo.support.ad.base.AdPlatform
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.ad.base.loader.LossReason
import com.pelrizo.support.ad.base.loader.AdLoaderHolder
import com.pelrizo.support.ad.base.wrapper.AdWrapper
import com.pelrizo.support.ad.business.MixWrapperClient
import com.pelrizo.support.adp.reward.AdConfig
import com.pelrizo.support.adp.reward.AdLogReporter
import com.pelrizo.support.adp.reward.model.RewardWrapperModel

interface AdWrapperCache {
    val context:Context
    /**
     * The top and lowest lookups read index 0 and the last element of each list, so each list's
     * order decides which bid counts as best and which as worst.
     */
    val adMapData: Map<String, MutableList<RewardWrapperModel>>
    val adWrapper: List<RewardWrapperModel>
        get() {
            // A flag value of 0 turns the reward mix off, so readers get an empty list;
            // exAllWrapper below skips this check.
            if (AdConfig.mixFSRewardAdEnable == 0) return arrayListOf()
            filterCache()
            return getSortAdList()
        }
    val exAllWrapper: List<RewardWrapperModel>
        get() {
            filterCache()
            return getSortAdList()
        }

    /**
     * 广告类型
     */
    val adKey: String?

    /**
     * 支持的竞价广告平台
     * 以逗号 => ‘,' 分割， 平台参考AdPlatform 枚举
     */
    val supportAdn: String

    /**
     * 竞价过程中的服务数
     */
    val bidBDServeCount: Int

    val bidGTServeCount: Int

    val bidTTServeCount: Int

    val bidKSServeCount: Int

    /**
     * 竞价过程每批并发请求数 超过该值则分批请求
     */
    val bidConcurrentCount: Int

    /**
     * 加载竞价广告 出价过低直接竞败上报
     */
    fun loadAd() {
        // No platform is configured for bidding, so no request is sent.
        if (supportAdn.isBlank()) return
        filterCache()
        // 激励广告开启竞价
        // 获得竞价列表 进行竞价操作
        BiddingRequester(
            adKey ?: "",
            bidConcurrentCount,
            bidBDServeCount,
            bidGTServeCount,
            bidKSServeCount,
            bidTTServeCount,
            supportAdn,
        ).getCompleteBiddingListInfo(context) {
            // A null result means nothing to load; each info is then loaded on its own, so the
            // loads can finish in any order.
            it?.forEach {
                loadBiddingData(it)
            }
        }
    }


    /**
     * 缓存竞价广告对象Wrapper
     */
    fun putWrapper(wrapper: AdWrapper)

    /**
     * 获得竞价列表中最高的竞价
     */
    private fun getTopBiddingWrapper(key: String?): RewardWrapperModel? {
        return if (key.isNullOrBlank()) null else {
            val wrapperList = adMapData[key] ?: ArrayList()
            if (wrapperList.isNotEmpty()) wrapperList[0] else null
        }
    }
    private fun getLowestBiddingWrapper(key: String?): RewardWrapperModel? {
        return if (key.isNullOrBlank()) null else {
            val wrapperList = adMapData[key] ?: ArrayList()
            if (wrapperList.isNotEmpty()) wrapperList.last() else null
        }
    }

    private fun getSortAdList():MutableList<RewardWrapperModel> {
        filterCache()
        val tempList = ArrayList<RewardWrapperModel>()
        val cache = adMapData
        for (entry in cache.entries) {
            entry.value.forEach {
                tempList.add(it)
            }
        }
        if (tempList.size > 1) {
            // Sorts by parsed price, highest first, across all slots; a list of zero or one entry
            // is returned unsorted.
            tempList.sortByDescending { it.wrapper.adInfo.or.let { PriceUtil.parsePrice(it) } }
        }
        return tempList
    }

    fun bidServeReportPP(adInfo: AdInfo) {
        val cpm = adInfo.or.let { PriceUtil.parsePrice(it) }

        val top = getTopBiddingWrapper(adInfo.adSlot)
        val topPrice = top?.wrapper?.adInfo?.or.let { PriceUtil.parsePrice(it) }
        // A new bid that does not beat the first entry for its slot gets a low-price loss report;
        // nothing is removed or cached here.
        if (cpm <= topPrice) {
            // 直接竞败上报
            if (adInfo is BiddingAdInfo) {
                adInfo.reportLoss(AdManager.biddingWinner(), LossReason.LOW_PRICE)
            }
        }
    }


    fun removeCacheAdWithReport(topModel :RewardWrapperModel, replaceModel :RewardWrapperModel? ) {
        val cache =  adMapData
        for (entry in cache.entries) {
            val wrapperList = entry.value
            // The model is reported as the winner, with the replacing model's info passed along
            // (null when there is none), and then removed from every list that holds it.
            if (wrapperList.contains(topModel)) {
                val lowerAdInfo = topModel.wrapper.adInfo
                if (lowerAdInfo is BiddingAdInfo) {
                    lowerAdInfo.reportWin(replaceModel?.wrapper?.adInfo)
                }
                wrapperList.remove(topModel)
            }
        }
    }


    fun clearOutCache(valueBiddingCC:Int,rewardList: MutableList<RewardWrapperModel>) {
        val tempAdList = rewardList
        // Keeps the first valueBiddingCC entries. For example, with five entries and a limit of 3,
        // the entries at index 3 and 4 get a low-price loss report, and clearing the subList view
        // removes them from rewardList itself.
        if (tempAdList.size > valueBiddingCC) {
            val clearList = tempAdList.subList(valueBiddingCC, tempAdList.size)
            for (model in clearList) {
                val lowerAdInfo = model.wrapper.adInfo
                if (lowerAdInfo is BiddingAdInfo) {
                    lowerAdInfo.reportLoss(AdManager.biddingWinner(), LossReason.LOW_PRICE)
                }
            }
            clearList.clear()
        }
    }

    fun creatWrapperModel(wrapper: AdLoaderHolder<*, *>):RewardWrapperModel {
        return RewardWrapperModel(wrapper, wrapper.adInfo.adKey, System.currentTimeMillis())
    }


    fun filterCache()

    fun creatMixWrapperClient():MixWrapperClient


    private fun loadBiddingData(adInfo: AdInfo?) {
        if (adInfo == null) return
        // 获得当前竞价最低的数据 与服务中得竞价数据进行对比，如果竞价出价低直接进行竞败上报
        // 出价不低或为快手平台时加载广告并缓存
        val cpm = adInfo.or.let { PriceUtil.parsePrice(it) }

        val lowest = getLowestBiddingWrapper(adInfo.adSlot)
        val lowestPrice = lowest?.wrapper?.adInfo?.or.let { PriceUtil.parsePrice(it) }
        // A bid below the slot's last cached entry is rejected with a loss report, except on the
        // KS platform, which is loaded whatever its price.
        if (cpm < lowestPrice && adInfo.adSlot != AdPlatform.KS.value) {
            // 直接竞败上报
            if (adInfo is BiddingAdInfo) {
                adInfo.reportLoss(AdManager.biddingWinner(), LossReason.LOW_PRICE)
            }
            return
        } else {
            creatMixWrapperClient().loadAds(mutableListOf(adInfo)) {
                AdLogReporter.reportLog(adInfo, it != null)
                // An empty load is logged as a failure and reported as a NO_DATA loss; a loaded
                // wrapper goes to putWrapper for the implementer to store.
                if (adInfo is BiddingAdInfo) {
                    if (it == null) {
                        adInfo.reportLoss(AdManager.biddingWinner(), LossReason.NO_DATA)
                    }
                }
                if (it != null) {
                    putWrapper(it)
                }
            }
        }
    }

}
