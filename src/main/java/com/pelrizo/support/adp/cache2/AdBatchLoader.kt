/*
 * Loads queued ads in rounds. Each round takes up to AdConfig.limitConcurrent entries from the
 * front of the queue and starts them together. It then waits until every entry has either failed
 * to be created or called back. Successful loads are wrapped and appended to a running success
 * list, and the round's entries are removed from the queue. The result callback fires once that
 * list reaches baseCacheCount or the queue runs out, otherwise the next round starts. Ads must be
 * queued through putMInfoAd before startLoadSdk is called.
 */
package com.pelrizo.support.adp.cache2

import android.app.Activity
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.wrapper.AdCallback
import com.pelrizo.support.ad.business.RewardLoader
import com.pelrizo.support.adp.reward.AdConfig
import com.pelrizo.support.adp.reward.AdLogReporter
import com.pelrizo.support.adp.reward.AdMaterialEvent
import com.pelrizo.support.adp.reward.model.RewardWrapperModel

/**
 * @Description: 广告单次批量加载的执行者
 */
class AdBatchLoader(val isRecord: Boolean = true, val baseCacheCount: Int = AdConfig.baseCacheNum) {

    /**
     * Pending queue, consumed from the front by each round of startLoadSdk.
     */
    private val adMultiData: MutableList<AdInfo> = ArrayList()

    // region load

    /**
     * 加载广告SDK(特定的广告SDK)（并发加载）
     */
    private fun sdkAdLoad(
        activity: Activity,
        adInfos: List<AdInfo>, callback: (List<RewardWrapperModel>) -> Unit
    ) {
        // Counts both ads that cannot be created and finished loads, and the callback fires once
        // it reaches the batch size. For example, with 3 ads where one cannot be created, the
        // callback fires after the other two report back.
        var sdkAdCallbackCount = 0
        val successCache = mutableListOf<RewardWrapperModel>()
        if (adInfos.isEmpty()) {
            callback.invoke(successCache)
            return
        }
        adInfos.forEach { info ->
            val rewardAd = RewardLoader(activity).createAd(info)
            if (rewardAd == null) {
                // 无法创建的广告同样计入回调数，以判断所有广告是否都已完成
                if (++sdkAdCallbackCount >= adInfos.size) {
                    callback.invoke(successCache)
                }
            } else {
                // Every outcome advances the counter, but only successful loads are reported as
                // material and kept.
                rewardAd.loadAd(AdCallback(info) { result ->
                    if (isRecord) AdLogReporter.reportLog(rewardAd.adInfo, result)
                    if (result) {
                        AdLogReporter.reportAdMaterial(AdMaterialEvent.PRE, rewardAd)
                        // Wrapped with the ad key and the time this load finished.
                        successCache.add(RewardWrapperModel(rewardAd, rewardAd.adInfo.adKey, System.currentTimeMillis()))
                    }

                    if (++sdkAdCallbackCount >= adInfos.size) {
                        callback.invoke(successCache)
                    }
                })
            }
        }
    }

    fun putMInfoAd(adInfo: AdInfo) {
        adMultiData.add(adInfo)
    }

    /**
     * 批量加载sdk
     */
    fun startLoadSdk(
        activity: Activity,
        successCache: MutableList<RewardWrapperModel> = mutableListOf(),
        result: (List<RewardWrapperModel>) -> Unit
    ) {
        // Ends the recursion: with an empty queue, whatever has been gathered is returned, even if
        // it is below baseCacheCount.
        if (adMultiData.isEmpty()) {
            result.invoke(successCache)
            return
        }

        // 批量加载sdk广告
        val limitConcurrent = AdConfig.limitConcurrent// 并发加载数
        // For example, with limitConcurrent 3 and 7 ads queued, the rounds load 3, 3, then 1.
        val list = if (adMultiData.size > limitConcurrent) {
            adMultiData.subList(0, limitConcurrent)
        } else adMultiData

        // A copy: the callback below removes these ads from adMultiData, possibly while they are
        // still being iterated.
        sdkAdLoad(activity, list.toList()) { successWrapper ->
            // 移除已加载的adinfo
            val iterator = adMultiData.iterator()
            var count = 0
            // Drops the same front entries that this round loaded, since the round's list was
            // taken from the front.
            while (iterator.hasNext() && count < limitConcurrent) {
                iterator.next()
                iterator.remove()
                count++
            }

            successCache.addAll(successWrapper)
            // Compared against the total gathered over all rounds, not this round alone.
            if (successCache.size >= baseCacheCount) result.invoke(successCache)//加载满意数量
            else startLoadSdk(activity, successCache, result)//没满意数量则递进加载
        }
    }
    // endregion
}
