/*
 * Keeps a second price-ordered pool of loaded reward ads, filled by two paths: a timed check over
 * the slots in AdConfig.sameValueSupportAdn, and startSameValue, which uses loaded wrappers as
 * templates for further loads. The timed check runs once at construction and again after each
 * startLoopTask delay. It prunes the pool, asks AdKeySelector for grouped ad infos, filters them
 * against rewardList and passes each group to multiKeyApply for loading through AdCacheLoader.
 * startSameValue instead sends its chosen templates through SameValueLoadCallback. putWrapper
 * inserts loaded wrappers and re-sorts them, while getRewardWrapper and removeCacheReward serve
 * consumers.
 */
package com.pelrizo.support.adp.cache3

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.adp.filter.OnlineParams
import com.pelrizo.support.adp.reward.AdConfig
import com.pelrizo.support.adp.reward.cache.AdKeySelector
import com.pelrizo.support.adp.cache2.AdCacheLoader
import com.pelrizo.support.adp.reward.model.RewardWrapperModel

class SameValueCacheManager(val activity: Activity, val adkeys: List<String>) {
    /**
     * Sorted by descending price rank after each putWrapper, so the first entry for a slot carries
     * its highest rank.
     */
    private val rewardList = mutableListOf<RewardWrapperModel>()
    private val loopTask = Handler(Looper.getMainLooper())


    init {
        checkCache()
    }

    /**
     * 轮询同单元的同价信息，补充缓存池
     * 缓存信息给最大广告使用
     */

    private fun checkCache() {
        // Needs both the online parameter and a non-blank sameValueSupportAdn; startLoopTask
        // checks the same two conditions.
        if (OnlineParams.getOnlineParams("enable_loop_apply_ad_ps") != "1") {
            return
        }

        if (AdConfig.sameValueSupportAdn.isBlank()) {
            return
        }
        // Pruning before the selector call means the comparisons below see only valid, unexpired
        // entries.
        filterCache()
        AdKeySelector(adkeys, null, null).startObAdData {
            val filterDataMap = mutableMapOf<String, MutableList<AdInfo>>()
            AdConfig.sameValueSupportAdn.split(",").takeIf { list -> list.isNotEmpty() }?.forEach {
                filterDataMap[it] = mutableListOf()
            }
            val validDataMap = it.filter { entry ->
                filterDataMap[entry.key] != null
            }
            validDataMap.forEach { cpMap ->
                cpMap?.value?.forEach { adInfo ->
                    val tempList = filterDataMap[cpMap.key]
                    //  优先填充 rank 大于池子现有的拟合数据
                    if (PriceUtil.priceRank(adInfo.or) > getMaxCacheFilterUseless(adInfo.adSlot)) {
                        tempList?.add(adInfo)
                        return@forEach
                    }
                    //  第二阶段 根据同单元同价加载策略，加载
                    when (AdConfig.sameValueBaseLoadType) {
                        // Type 1 queues an info of equal rank to the slot's best while fewer than
                        // sameValueEnableIdenticalCount cached entries share that slot and rank.
                        1 -> {
                            if (PriceUtil.priceRank(adInfo.or) == getMaxCacheFilterUseless(adInfo.adSlot) && enableLoadIdenticalAd(adInfo)) {
                                tempList?.add(adInfo)
                            }
                        }
                        else -> {
                            // Other types queue any info whose slot and sid are not cached, while
                            // the pool holds fewer than sameValueBaseCacheNum entries. The size
                            // does not grow during this loop, so with a limit of 4 and 3 cached,
                            // every uncached info is queued.
                            if (!isCached(adInfo) && rewardList.size < AdConfig.sameValueBaseCacheNum) {
                                tempList?.add(adInfo)
                            }
                        }
                    }
                }
            }

            // Every bucket goes to multiKeyApply with sameValueBaseCacheNum as its base count; the
            // result callback is unused here.
            filterDataMap.forEach inner@{ map ->
                multiKeyApply(activity, map.value, baseCacheCount = AdConfig.sameValueBaseCacheNum) {

                }
            }

        }
    }


    private fun enableLoadIdenticalAd(adInfo: AdInfo): Boolean {
        var cacheIdenticalCount = 0
        rewardList.forEach {
            if (adInfo.adSlot == it.wrapper.adInfo.adSlot && PriceUtil.priceRank(adInfo.or) == PriceUtil.priceRank(it.wrapper.adInfo.or)) {
                cacheIdenticalCount++
            }
        }
        return cacheIdenticalCount < AdConfig.sameValueEnableIdenticalCount

    }


    /**
     * Removes invalid, disabled or timed-out entries; age is counted in whole seconds and compared
     * with rewardCacheTimeOut.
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


    /**
     * Rank of the first cached entry for the slot, the highest given the descending sort, or 0 if
     * the slot has none.
     */
    private fun getMaxCacheFilterUseless(sdkTag: String): Int {
        rewardList.forEach {
            if (sdkTag == it.wrapper.adInfo.adSlot) {
                return PriceUtil.priceRank(it.wrapper.adInfo.or)
            }
        }
        return 0
    }

    /**
     * Matches on slot and sid only, whatever the price or adKey.
     */
    private fun isCached(adInfo: AdInfo): Boolean {
        rewardList.forEach {
            val info = it.wrapper.adInfo
            if (info.adSlot == adInfo.adSlot && info.sid == adInfo.sid) {
                return true
            }
        }
        return false
    }

    internal fun multiKeyApply(
        activity: Activity,
        resultAdInfos: List<AdInfo>,
        baseCacheCount: Int = AdConfig.baseCacheNum,
        successCache: MutableList<RewardWrapperModel> = mutableListOf(),
        result: (listModel: List<RewardWrapperModel>) -> Unit
    ) {
        // Empty input reports successCache at once.
        if (resultAdInfos.isEmpty()) {
            result(successCache)
            return
        }
        // At most adKeyConcurrent infos load in this call. SameValueMultiKeyResult gets the full
        // list, successCache and baseCacheCount.
        val list = if (resultAdInfos.size > AdConfig.adKeyConcurrent) {
            resultAdInfos.subList(0, AdConfig.adKeyConcurrent)
        } else {
            resultAdInfos
        }
        AdCacheLoader(false).loadRewardAd(
            activity,
            list,
            SameValueMultiKeyResult(resultAdInfos, successCache, baseCacheCount, result, this, activity)
        )
    }

    /**
     * Prunes, adds wrappers not already present by equals, then sorts by descending price rank.
     */
    internal fun putWrapper(wrapperList: List<RewardWrapperModel>) {
        filterCache()
        wrapperList.forEach {
            if (!rewardList.contains(it)) {
                rewardList.add(it)
            }
        }
        if (rewardList.size > 1) {
            rewardList.sortWith(ReversePriceComparator())
        }
    }

    internal fun startLoopTask() {
        if (OnlineParams.getOnlineParams("enable_loop_apply_ad_ps") != "1") {
            return
        }

        if (AdConfig.sameValueSupportAdn.isBlank()) {
            return
        }

        loopTask.removeCallbacksAndMessages(null)
        // One-shot: checkCache runs once after sameValueTaskTime seconds and does not re-post.
        loopTask.postDelayed({
            checkCache()
        }, AdConfig.sameValueTaskTime * 1000)
    }

    /**
     * 根据传入的模板补充同价缓存
     */

    internal fun startSameValue(wrapperList: MutableList<RewardWrapperModel>) {
        // The caller's list is sorted in place, highest rank first, so index 0 is the top-priced
        // template and always becomes a target.
        if (wrapperList.isEmpty()){
            return
        }
        val targetAdInfo = mutableListOf<AdInfo>()
        if (wrapperList.size > 1) {
            wrapperList.sortWith(SameValuePriceComparator())
        }
        wrapperList.forEachIndexed { index, it ->
            if (index == 0) { //  最大价模板
                targetAdInfo.add(it.wrapper.adInfo)
            } else {
                val adInfoPrice = it.wrapper.adInfo.or ?: ""

                // Other templates qualify only when their price value reaches
                // sameCodePriceStandard; a null price is passed as an empty string.
                if (PriceUtil.priceValue(adInfoPrice) >= AdConfig.sameCodePriceStandard) {  //  其他符合要求的模板
                    targetAdInfo.add(it.wrapper.adInfo)
                }
            }
        }

        // Non-empty rk keys from the AdManager config replace the per-template keys and skip the
        // sameCodeMaxLoadCount checks.
        val rk = AdManager.config()?.rk
        if (!rk.isNullOrEmpty()) {
            startSameValueApply(targetAdInfo, rk.toMutableList())
            return
        }

        if (AdConfig.sameCodeMaxLoadCount == 0) {
            return
        }

        val adkeyList = mutableListOf<String>()

        // Repeats each target's adKey sameCodeMaxLoadCount times: keys A and B with a count of 3
        // give A, A, A, B, B, B. A negative count leaves the list empty.
        targetAdInfo.forEach {
            val sameCodeMaxLoadCount = AdConfig.sameCodeMaxLoadCount
            if (sameCodeMaxLoadCount > 0) {
                for (i in 0 until sameCodeMaxLoadCount) {
                    adkeyList.add(it.adKey)
                }
            }
        }

        startSameValueApply(targetAdInfo, adkeyList)
    }


    /**
     * SameValueLoadCallback, built from the targets and this manager, is the selector's callback.
     */
    private fun startSameValueApply(targetAdInfo: MutableList<AdInfo>, adkeyList: MutableList<String>) {
        AdKeySelector(adkeyList, null, null).startObAdData(SameValueLoadCallback(targetAdInfo,this))
    }


    /**
     * Returns the live pool after pruning, not a copy.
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


    /**
     * Cancels any pending checkCache post from startLoopTask.
     */
    fun onDestory() {
        loopTask.removeCallbacksAndMessages(null)
    }


}
