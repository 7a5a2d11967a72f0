/*
 * Keeps an Activity's reward ads sorted by price and decides on each load whether to explore or to
 * sample around a remembered weight bid. loadAd checks an SDK scope filter, then realLoad gets
 * entries from AdKeySelector, loads them in batches through multiKeyApply, merges them with
 * putWrapper and updates weightBidding and upStreamCount for the next round. A main-thread Handler
 * expires weightBidding, setWeightBidding restarts that timer and onDestory cancels it.
 */
package com.pelrizo.support.adp.reward.cache

import android.app.Activity
import android.os.Looper
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.adp.AdpApp
import com.pelrizo.support.adp.cache2.AdCacheLoader
import com.pelrizo.support.adp.filter.AdFilterManager
import com.pelrizo.support.adp.filter.OnlineParams
import com.pelrizo.support.adp.reward.model.RewardWrapperModel
import com.pelrizo.support.adp.reward.AdConfig
import com.pelrizo.support.adp.reward.AdLogReporter
import com.pelrizo.support.adp.reward.LoadMode
import com.pelrizo.support.adp.reward.RewardAdManager
import com.pelrizo.support.app.report.AppReporter

/**
 * ## 激励缓存上下文
 */
class RewardCache(
    val activity: Activity
) {
    private val wtTask = android.os.Handler(Looper.getMainLooper())
    var isLoading: Boolean = false
        private set

    /**
     * 连续上浮的次数，未上浮或进入探索流时重置为0
     */
    private var upStreamCount: Int = 0

    /**
     * ## 最近一次探索的时间
     */
    private var isExploreTM: Long? = null

    /**
     * 加权流出价，超过 weightCacheTime 后失效
     */
    private var weightBidding: String? = null

    /**
     * ## 激励列表
     * 按出价从高到低排序
     */
    private var rewardList = mutableListOf<RewardWrapperModel>()

    private var adKeys = mutableListOf<String>()

    /**
     * Removes wrappers that are invalid, disabled or older than rewardCacheTimeOut seconds; age is
     * counted in whole seconds, so with a timeout of 60 an entry 61.5 s old is removed and one
     * 60.9 s old is kept.
     */
    private fun filterCache() {
        val current = System.currentTimeMillis()
        rewardList.iterator().let {
            while (it.hasNext()) {
                val item = it.next()
                val seconds = (current - item.cacheTime) / 1000
                if (!item.wrapper.isValid() || seconds > AdConfig.rewardCacheTimeOut || !item.enable) {
                    it.remove()
                }
            }
        }
    }

    /**
     * putWrapper sorts by price with the highest first, so this is the best cached reward.
     */
    private fun getTopCacheWrapper(): RewardWrapperModel? {
        return rewardList.firstOrNull()
    }

    /**
     * ## 是否走探索流，第一次进来返回true
     */
    private fun isExplore(): Boolean {
        var tm = System.currentTimeMillis()
        var direction = true

        // Explores on the first call or when no bid is held, and otherwise only after
        // topInsuredTime seconds since the last explore; upStreamTopSucessCount consecutive
        // up-moves also force an explore.
        if (isExploreTM == null || weightBidding.isNullOrBlank()) {
            direction = true
        } else {
            isExploreTM?.let {
                val offSecond = (tm - it) / 1000
                direction = offSecond > AdConfig.topInsuredTime
            }
        }
        if (upStreamCount >= AdConfig.upStreamTopSucessCount) {
            direction = true
        }
        // Choosing explore restamps the time and clears the count, so each call changes state and
        // a load must call this once.
        if (direction) {
            upStreamCount = 0
            isExploreTM = tm
        }
        return direction
    }


    /**
     * 广告 key 按 adKeyConcurrent 并发加载
     */
    internal fun multiKeyApply(
        activity: Activity,
        resultAdInfos: List<AdInfo>,
        successCache:MutableList<RewardWrapperModel> =  arrayListOf(),
        result:(List<RewardWrapperModel>)->Unit) {
        // An empty list ends batching and hands back everything collected so far.
        if (resultAdInfos.isEmpty()) {
            //结束了
            result.invoke(successCache)
            return
        }
        val cacheKeysAll  = resultAdInfos.size
        var private_list = resultAdInfos
        // Only the first adKeyConcurrent entries are requested; the full list goes into
        // MultiKeyApplyCallback together with successCache and result.
        if (cacheKeysAll > AdConfig.adKeyConcurrent ){
            private_list = private_list.subList(0,AdConfig.adKeyConcurrent)
        }
        AdCacheLoader().loadRewardAd(
            activity,
            private_list,
            MultiKeyApplyCallback(resultAdInfos, successCache, result, this@RewardCache, activity)
        )
    }

    internal fun putWrapper(wrapperList: List<RewardWrapperModel>) {
        filterCache()
        wrapperList.forEach {
            // Skips wrappers already present by equality, then sorts with o2 before o1 so the
            // highest price comes first.
            if (!rewardList.contains(it)) {
                rewardList.add(it)
            }
        }
        if (rewardList.size > 1) {
            rewardList.sortWith(Comparator { o1, o2 ->
                compareValues(PriceUtil.toPrice(o2.wrapper.adInfo.or), PriceUtil.toPrice(o1.wrapper.adInfo.or))
            })
        }
    }

    /**
     * 加载广告
     */
    internal fun realLoad(callback: (() -> Unit)? = null) {
        filterCache()
        //首次一定是探索流查询齐后再做判断的
        val loader = AdKeySelector(adKeys, getTopCacheWrapper()?.wrapper?.adInfo?.or, weightBidding)
        var useWeight = false
        loader.startObAdDataWithAdn(AdConfig.weightSupportAdn.split(",")) { rkmapData ->
            val list = if (isExplore()) {
                loader.getExploreStreamLoadAdKeys(rkmapData)
            } else {
                useWeight = true
                loader.getWeightStreamLoadAdKeys(rkmapData)
            }
            AdLogReporter.resetTask(if (useWeight) LoadMode.LAYER else LoadMode.Explore)
            multiKeyApply(activity, list, result = { successCache->
                //更新上流下流
                putWrapper(successCache)
                var needupStream = false

                if (rewardList.isNotEmpty()){
                    // After a weight load, a new top price above the old bid counts as an up-move;
                    // in either case the top price becomes the new bid.
                    val cMaxKey = rewardList.get(0).wrapper.adInfo.or
                    if (useWeight && PriceUtil.toPrice(cMaxKey) > PriceUtil.toPrice(weightBidding)){
                        needupStream = true
                    }
                    setWeightBidding(cMaxKey)
                }
                if (needupStream){
                    upStreamCount +=1
                }else{
                    upStreamCount = 0
                }

                if (rewardList.isEmpty() && useWeight){
                    //重试
                    setWeightBidding(null)
                    // With the bid cleared, the retry's isExplore returns true, so the retry
                    // explores and cannot retry again.
                    realLoad(callback)
                } else{
                    //探索流查询完了，或者 加权流成功了
                    isLoading = false
                    callback?.invoke()
                    AppReporter.appVstr(RewardAdManager.getTopWrapperAdInfo()?.or ?: "")
                    //上传
                    AdLogReporter.uploadRecordAdLog()
                }
            })
        }
    }

    internal fun setWeightBidding(value:String?){
        // Clearing pending messages first restarts the expiry, so the bid lasts weightCacheTime
        // seconds after its latest set.
        wtTask.removeCallbacksAndMessages(null) //移除重复的消息
        wtTask.postDelayed({
            weightBidding = null
        }, AdConfig.weightCacheTime * 1000)
        weightBidding = value
    }

    fun init(adListKey: List<String>) {
        adKeys.clear()
        adKeys.addAll(adListKey)
    }


    /**
     * 获取已缓存且没有过期的激励
     */
    fun getRewardWrapper(): List<RewardWrapperModel> {
        filterCache()
        return rewardList
    }

    fun initWithLoadAd(adListKey: List<String>,initCallback: () -> Unit) {
        adKeys.clear()
        adKeys.addAll(adListKey)
        // If the first load left a bid, a second loadAd runs and can take the weight path, with
        // initCallback wrapped in LoopApplyResult.
        loadAd {
            if(weightBidding != null && weightBidding!!.isNotBlank()){
                //加权流，多放一次
                loadAd(
                    LoopApplyResult(initCallback)
                )
            }else{
                initCallback()
            }
        }
    }


    fun isCacheFilterEmpty():Boolean{
        // Returns true only when the cache held entries and filtering just emptied it; a cache
        // that was already empty gives false.
        if(rewardList.isNotEmpty()){
            filterCache()
            return rewardList.isEmpty()
        }
        return false
    }
    /**
     * 加载广告功能，每层各请求一次
     */
    fun loadAd(callback: (() -> Unit)? = null) {
        isLoading = true
        AdFilterManager.extraUpdateSDKScopFilterConfig { isMach, desc ->
            if (OnlineParams.getOnlineParams("filter_ad_scop_force") == "0" || isMach) {
                realLoad(callback)
            } else {
                AdpApp.sendwxmsg?.invoke(desc)
                isLoading = false
                callback?.invoke()
            }
        }
    }


    /**
     * 如果因为某些原因，获取的激励广告已经无效了，可以在展示时移除掉
     */
    fun removeCacheReward(model: RewardWrapperModel) {
        if (rewardList.contains(model)) {
            rewardList.remove(model)
        }
    }

    /**
     * 当 Activity onDestory 时调用
     */
    fun onDestory() {
        // Cancels the pending expiry, so weightBidding keeps its current value.
        wtTask.removeCallbacksAndMessages(null)
    }
}
