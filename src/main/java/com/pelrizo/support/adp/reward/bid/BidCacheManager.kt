/*
 * Keeps cached bidding ad wrappers in per-network lists, keyed by ad slot. Each putWrapper first
 * prunes stale entries. It then adds the new wrapper, re-sorts every list by descending price and
 * trims each known network's list through clearOutCache. Construction starts a repeating
 * main-thread timer that calls loadAd, and that timer keeps rescheduling itself until onDestory is
 * called.
 */
package com.pelrizo.support.adp.reward.bid

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.AdPlatform
import com.pelrizo.support.ad.base.model.AdType
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.ad.base.loader.AdLoaderHolder
import com.pelrizo.support.ad.base.wrapper.AdWrapper
import com.pelrizo.support.ad.business.MixWrapperClient
import com.pelrizo.support.adp.bidding.cache.AdWrapperCache
import com.pelrizo.support.adp.reward.AdConfig
import com.pelrizo.support.adp.reward.RewardAdManager
import com.pelrizo.support.adp.reward.model.RewardWrapperModel
import kotlin.random.Random

/**
 * adKey defaults to the FULL key only when the bd config lists it, otherwise null. The GT, KS and
 * TT serve counts default to 1.
 */
class BidCacheManager(
    override val context: Activity,
    override val adKey: String? = AdManager.config()?.bd?.let { if (it.contains(AdType.FULL.key)) AdType.FULL.key else null },
    override val bidConcurrentCount: Int = AdConfig.bidFSConcurrentCount,
    override val bidBDServeCount: Int = AdConfig.bidFSBDServeCount,
    override val bidGTServeCount: Int = 1,
    override val bidKSServeCount: Int = 1,
    override val bidTTServeCount: Int = 1,
    override val supportAdn: String = AdConfig.bidFSADN,
    override val adMapData: MutableMap<String, MutableList<RewardWrapperModel>> = mutableMapOf()
) : AdWrapperCache {

    // Bound to the main looper, so the loop callbacks run on the main thread.
    private var loopTask: Handler = Handler(Looper.getMainLooper())

    // The loop is scheduled as soon as the object is constructed.
    init {
        startLoopTask()
    }

    // An entry is dropped when its wrapper is invalid, it is disabled, or its age in whole seconds
    // exceeds rewardCacheTimeOut. With a timeout of 120, an age of 120.9 s truncates to 120 and is
    // kept, while 121 s is removed.
    override fun filterCache() {
        adMapData.forEach { (_, arr) ->
            val timeCurrent = System.currentTimeMillis()
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the list.
            arr.iterator().let {
                while (it.hasNext()) {
                    val value = it.next()
                    // 缓存时间超过了 需要清理
                    if (!value.wrapper.isValid() || (timeCurrent - value.cacheTime) / 1000 > AdConfig.rewardCacheTimeOut || !value.enable) {
                        it.remove()
                    }
                }
            }
        }
    }

    override fun creatMixWrapperClient(): MixWrapperClient {
        return MixWrapperClient(context)
    }

    // Pruning runs even when the wrapper is then ignored for not being an AdLoaderHolder.
    override fun putWrapper(wrapper: AdWrapper) {
        filterCache()
        if (wrapper !is AdLoaderHolder<*, *>) return
        val adn = wrapper.adInfo.adSlot
        if (adn == AdPlatform.BD.value) {
            if (AdConfig.bidBDServeReportPP == 1) {
                bidServeReportPP(wrapper.adInfo)
            }
        } else if (adn == AdPlatform.GDT.value) {
            if (AdConfig.bidGTServeReportPP == 1) {
                bidServeReportPP(wrapper.adInfo)
            }
        } else if (adn == AdPlatform.KS.value) {
            if (AdConfig.bidKSServeReportPP == 1) {
                bidServeReportPP(wrapper.adInfo)
            }
        } else if (adn == AdPlatform.PANGlE.value) {
            if (AdConfig.bidTTServeReportPP == 1) {
                bidServeReportPP(wrapper.adInfo)
            }
        }

        // The list for a network is created when its first wrapper arrives.
        if (adMapData[adn] == null) {
            adMapData[adn] = arrayListOf()
        }
        adMapData[adn]?.add(creatWrapperModel(wrapper))
        // Every network's list is re-sorted and trimmed, not only the one just added to; lists of
        // one entry skip sorting.
        adMapData.entries.forEach { entry ->
            entry.value.takeIf { it.size > 1 }?.sortWith(PriceComparator())
            // BD is trimmed with the configured bidFSBDCC, the other three known networks with 1,
            // and any other key is left as is.
            when (entry.key) {
                AdPlatform.BD.value -> {
                    clearOutCache(valueBiddingCC = AdConfig.bidFSBDCC, entry.value)
                }

                AdPlatform.GDT.value -> {
                    clearOutCache(valueBiddingCC = 1, entry.value)
                }

                AdPlatform.KS.value -> {
                    clearOutCache(valueBiddingCC = 1, entry.value)
                }

                AdPlatform.PANGlE.value -> {
                    clearOutCache(valueBiddingCC = 1, entry.value)
                }

                else -> {

                }
            }
        }
    }

    // Does nothing when supportAdn is blank. Clearing pending callbacks first keeps only one
    // scheduled run. The delay is bidFSLoopTaskTime plus 0 to 5 random seconds; a base of 30 gives
    // 30000 to 35000 ms.
    fun startLoopTask() {
        if (supportAdn.isBlank()) return
        loopTask.removeCallbacksAndMessages(null)
        val time = AdConfig.bidFSLoopTaskTime + Random.nextInt(6)
        loopTask.postDelayed({
            // Loads when the app is in the foreground or background loading is enabled, and
            // reschedules in either case.
            if (!RewardAdManager.isBg || AdConfig.loopBGEnable == 1) {
                loadAd()
            }
            startLoopTask()
        }, (time * 1000))
    }

    // The posted callback refers to this manager and its Activity, so the loop keeps running and
    // keeps them reachable until this is called.
    fun onDestory() {
        loopTask.removeCallbacksAndMessages(null)
    }

    // Swaps o1 and o2 so that higher prices sort first: for prices 5 and 8, compare returns
    // compareValues(8, 5) = 1, which puts 8 first. A null model throws on !!.
    class PriceComparator : Comparator<RewardWrapperModel> {
        override fun compare(o1: RewardWrapperModel?, o2: RewardWrapperModel?): Int {
            val adPrice1 = PriceUtil.parsePrice(o2!!.wrapper.adInfo.or)
            val adPrice2 = PriceUtil.parsePrice(o1!!.wrapper.adInfo.or)
            return compareValues(adPrice1, adPrice2)
        }
    }
}
