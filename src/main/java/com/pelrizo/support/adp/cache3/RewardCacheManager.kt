/*
 * Keeps a price-ordered pool of loaded reward ads and tops it up with ad infos that beat the best
 * cached price for their slot, or tie it within configured limits. One check runs at construction,
 * and startLoopTask schedules later checks on the main looper, each preceded by the startTask
 * callback. A check asks AdKeySelector for ad infos grouped by key and keeps only groups named in
 * AdConfig.loopSupportAdn. It filters them against rewardList and hands each group to
 * multiKeyApply, which loads them through AdCacheLoader. putWrapper adds loaded wrappers, pruning
 * expired ones and re-sorting, while getRewardWrapper and removeCacheReward let callers consume
 * the pool.
 */
package com.pelrizo.support.adp.cache3

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.adp.filter.OnlineParams
import com.pelrizo.support.adp.reward.AdConfig
import com.pelrizo.support.adp.reward.cache.AdKeySelector
import com.pelrizo.support.adp.cache2.AdCacheLoader
import com.pelrizo.support.adp.reward.model.RewardWrapperModel

class RewardCacheManager(val activity:Activity, val adkeys: List<String>, val startTask: () -> Unit) {


    /**
     * Pool of cached wrappers; putWrapper sorts it by descending price rank, so the first entry
     * for a slot is its highest-priced one.
     */
    private val rewardList = mutableListOf<RewardWrapperModel>()
    private val loopTask = Handler(Looper.getMainLooper())
    /**
     * Set by isBg and cleared by isForce; while true, a loop run is skipped and re-posted unless
     * AdConfig.loopBGEnable is 1.
     */
    private var isBackground = false


    init {
        checkCache()
    }

    private fun checkCache() {
        // The feature is off unless the online parameter is exactly "1"; startLoopTask uses the
        // same gate.
        if (OnlineParams.getOnlineParams("enable_loop_apply_ad_ps") != "1") {
            return
        }
        AdKeySelector(adkeys, null,null).startObAdData {
            val filterDataMap = mutableMapOf<String, MutableList<AdInfo>>()
            // Each comma-separated name in loopSupportAdn becomes a bucket, and the selector's
            // groups are kept only when their key matches a bucket.
            AdConfig.loopSupportAdn.split(",").takeIf { list -> list.isNotEmpty() }?.forEach {
                filterDataMap[it] = mutableListOf()
            }
            val validDataMap = it.filter { entry ->
                filterDataMap[entry.key] != null
            }
            //  1、优先级满足的
            //  2、开启同单元同平台时候，判断同价的个数是否比配置的大
            validDataMap.forEach { cpMap ->
                cpMap?.value?.forEach { adInfo ->
                    val tempList = filterDataMap[cpMap.key]

                    // Example: with a cached entry of rank 5 for the slot, a rank 7 info is
                    // queued, a rank 5 info only if enableLoadIdenticalAd allows it, and a rank 3
                    // info is dropped; with nothing cached the threshold is 0.
                    if (PriceUtil.priceRank(adInfo.or) > getMaxCacheFilterUseless(adInfo.adSlot) ) {
                        tempList?.add(adInfo)
                    }

                    if (PriceUtil.priceRank(adInfo.or) == getMaxCacheFilterUseless(adInfo.adSlot) && enableLoadIdenticalAd(adInfo)) {
                        tempList?.add(adInfo)
                    }
                }
            }

            // Every bucket goes to multiKeyApply, even an empty one, which returns at once; the
            // result callback is unused here.
            filterDataMap.forEach inner@ { map ->
                multiKeyApply(activity, map.value) {
                }
            }

        }
    }

    /**
     * Allows another equal-priced load only for slots listed in enableloopIdenticalAdn, and only
     * while fewer than enableloopIdenticalCount cached entries share slot, adKey and sid; with a
     * limit of 2 and one match it returns true.
     */
    private fun enableLoadIdenticalAd(adInfo: AdInfo): Boolean {
        if (!AdConfig.enableloopIdenticalAdn.split(",").contains(adInfo.adSlot)) {
            return false
        }

        var cacheIdenticalCount = 0

        rewardList.forEach {
            if (adInfo.adSlot == it.wrapper.adInfo.adSlot && adInfo.adKey == it.wrapper.adInfo.adKey && adInfo.sid == it.wrapper.adInfo.sid) {
                cacheIdenticalCount++
            }
        }

        return cacheIdenticalCount < AdConfig.enableloopIdenticalCount
    }


    /**
     * Drops invalid, disabled or timed-out entries; age is whole seconds, so 1999 ms counts as 1.
     * Removing through the iterator avoids changing the list while looping over it.
     */
    private fun filterCache() {
        val time = System.currentTimeMillis()
        val iterator = rewardList.iterator()
        while (iterator.hasNext()) {
            val it = iterator.next()
            val cacheTime = (time - it.cacheTime) / 1000
            if ((!it.wrapper.isValid()) || cacheTime > AdConfig.rewardCacheTimeOut || !it.enable) {
                iterator.remove()
            }
        }

    }

    fun isBg() {
        isBackground = true
    }

    fun isForce() {
        isBackground = false
    }

    /**
     * Returns the rank of the first cached entry for the slot, which is the highest because of the
     * descending sort, or 0 when none is cached.
     */
    private fun getMaxCacheFilterUseless(sdkTag: String): Int {
        rewardList.forEach {
            if (sdkTag == it.wrapper.adInfo.adSlot) {
                return PriceUtil.priceRank(it.wrapper.adInfo.or)
            }
        }
        return 0
    }

    internal fun multiKeyApply(
        activity: Activity,
        resultAdInfos: List<AdInfo>,
        successCache: MutableList<RewardWrapperModel> = mutableListOf(),
        result: (listModel: List<RewardWrapperModel>) -> Unit
    ) {
        // An empty list ends the chain by reporting whatever successCache has gathered.
        if (resultAdInfos.isEmpty()) {
            result(successCache)
            return
        }
        // Only the first adKeyConcurrent infos load now, e.g. 3 of 5. MultiKeyResult receives the
        // full list, successCache and this manager.
        val list = if(resultAdInfos.size > AdConfig.adKeyConcurrent){
            resultAdInfos.subList(0, AdConfig.adKeyConcurrent)
        }else{
            resultAdInfos
        }

        AdCacheLoader(false).loadRewardAd(activity, list, MultiKeyResult(resultAdInfos, successCache, result,this,activity))
    }

    /**
     * Pruning comes before adding, and wrappers already present by equals are not added twice.
     */
    internal fun putWrapper(wrapperList: List<RewardWrapperModel>) {
        filterCache()
        wrapperList.forEach {
            if (!rewardList.contains(it)) {
                rewardList.add(it)
            }
        }
        if (rewardList.size > 1) {
            rewardList.sortWith(RewardPriceComparator())
        }
    }

    /**
     * Returns the live pool after pruning, not a copy, so later putWrapper or removeCacheReward
     * calls change what the caller holds.
     */
    fun getRewardWrapper(): List<RewardWrapperModel> {
        filterCache()
        return rewardList
    }

    fun removeCacheReward(model: RewardWrapperModel) {
        if (rewardList.contains(model)) {
            rewardList.remove(model)
        }
    }

    fun onDestory() {
        loopTask.removeCallbacksAndMessages(null)
    }

    fun startLoopTask() {
        if (OnlineParams.getOnlineParams("enable_loop_apply_ad_ps") != "1") {
            return
        }
        // Clearing first keeps at most one pending run, so repeated calls restart the delay
        // instead of stacking runs.
        loopTask.removeCallbacksAndMessages(null)
        // The delay is loopTaskTime seconds. After checkCache the run does not re-post itself, so
        // the next round needs another startLoopTask call; only the background branch re-posts.
        loopTask.postDelayed({
            if (isBackground && AdConfig.loopBGEnable != 1) {
                startLoopTask()
            } else {
                startTask()
                checkCache()
            }

        }, AdConfig.loopTaskTime * 1000)
    }
}
