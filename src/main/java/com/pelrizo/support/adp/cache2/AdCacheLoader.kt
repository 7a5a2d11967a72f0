/*
 * Filters candidate ads by disabled price ranges and passes the rest to a new AdBatchLoader. The
 * filter reads the shared companion filterScope and picks the range list that matches the ad's
 * subtype. It drops an ad when its `or` value lies in any of those ranges. Ads with a blank `or`,
 * an unmatched subtype or no configured scope always pass. loadMInfoAd fetches ad groups by key
 * through AdManager and flattens them into one list. loadRewardAd queues the ads that pass and
 * starts a batched load with this loader's isRecord and baseCacheCount.
 */
package com.pelrizo.support.adp.cache2

import android.app.Activity
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.ad.base.m.AdRequestConfig
import com.pelrizo.support.ad.base.model.AdGroup
import com.pelrizo.support.ad.baidu.info.BaiduAdInfo
import com.pelrizo.support.ad.gdt.info.GdtAdInfo
import com.pelrizo.support.ad.ks.bidding.KsBiddingAd
import com.pelrizo.support.ad.pangolin.info.PangolinAdInfo
import com.pelrizo.support.adp.config.FilterScope
import com.pelrizo.support.adp.reward.AdConfig
import com.pelrizo.support.adp.reward.AdLogReporter
import com.pelrizo.support.adp.reward.model.RewardWrapperModel

/**
 * @Description:广告过滤和批量加载类
 */
class AdCacheLoader(val isRecord: Boolean = true, val baseCacheCount: Int = AdConfig.baseCacheNum) {

    companion object {
        /**
         * Shared by every instance and by the companion check; while it is null, no ad is
         * filtered.
         */
        var filterScope: FilterScope? = null

        fun containFilterValue(ad: AdInfo): Boolean {
            // An ad without an `or` value has nothing to compare and is never excluded.
            if (ad.or.isNullOrBlank()) return false

            val list = when (ad) {
                is PangolinAdInfo -> filterScope?.disableKeys?.tt
                is GdtAdInfo -> filterScope?.disableKeys?.gt
                is KsBiddingAd -> filterScope?.disableKeys?.ks
                is BaiduAdInfo -> filterScope?.disableKeys?.bd
                else -> null
            }
            list?.forEach {
                // Returns at the first range whose min and max contain the ad's value.
                if (PriceUtil.isInRange(ad.or!!, it.min, it.max)) {
                    return true
                }
            }

            return false
        }
    }


    // 移除各分组中命中禁用区间的广告
    private fun filterDisable(ad: List<AdGroup>) {
        // Only groups whose list is an ArrayList are edited in place; groups holding other list
        // types are left unchanged.
        ad.forEach { adGroup ->
            if (adGroup.list is ArrayList<AdInfo>) {
                val list = adGroup.list as ArrayList<AdInfo>
                val iterator = list.iterator()
                while (iterator.hasNext()) {
                    val next = iterator.next()
                    if (isContainFilterValue(next)) {
                        // Removing through the iterator keeps the walk valid while the list
                        // shrinks.
                        iterator.remove()
                    }
                }
            }
        }
    }

    // 按广告平台取对应的禁用区间，判断是否命中
    private fun isContainFilterValue(adInfo: AdInfo): Boolean {
        // Applies the same rules as containFilterValue, but as an instance method.
        if (adInfo.or.isNullOrBlank()) return false

        val list = when (adInfo) {
            is PangolinAdInfo -> filterScope?.disableKeys?.tt
            is GdtAdInfo -> filterScope?.disableKeys?.gt
            is KsBiddingAd -> filterScope?.disableKeys?.ks
            is BaiduAdInfo -> filterScope?.disableKeys?.bd
            else -> null
        }
        list?.forEach {
            if (PriceUtil.isInRange(adInfo.or!!, it.min, it.max)) {
                return true
            }
        }
        return false
    }

    fun loadMInfoAd(adKey: List<String>, result: (List<AdInfo>) -> Unit) {
        val list = mutableListOf<AdInfo>()
        AdManager.loadAdByKeys(adKey.toTypedArray(), { groups: List<AdGroup> ->
            groups.forEach { group -> group.list?.let { list.addAll(it) } }
            result.invoke(list)
        }, AdRequestConfig.DefaultRequestConfig)
    }

    fun loadRewardAd(activity: Activity, adInfos: List<AdInfo>, result: (List<RewardWrapperModel>) -> Unit) {
        // Advanced once per call, before any ad is queued.
        AdLogReporter.loadTaskGroupIndex += 1

        // Each call gets its own batch loader, so the queues of separate calls do not mix.
        val batchLoader = AdBatchLoader(isRecord, baseCacheCount)
        adInfos.forEach {
            if (!isContainFilterValue(it)) {
                batchLoader.putMInfoAd(it)
            }
        }

        // Starts from an empty success list, and result receives the wrappers gathered over all
        // rounds.
        batchLoader.startLoadSdk(activity, mutableListOf(), result)
    }

}
