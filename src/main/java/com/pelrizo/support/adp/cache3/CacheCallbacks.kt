package com.pelrizo.support.adp.cache3

import android.app.Activity
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.adp.reward.AdConfig
import com.pelrizo.support.adp.reward.model.RewardWrapperModel

/**
 * After one batch of the loop cache: the loaded ads go into the pool, and the rest of [all] is loaded.
 */
internal class MultiKeyResult(
    private val all: List<AdInfo>,
    private val successCache: MutableList<RewardWrapperModel>,
    private val result: (List<RewardWrapperModel>) -> Unit,
    private val manager: RewardCacheManager,
    private val activity: Activity
) : (List<RewardWrapperModel>) -> Unit {
    /**
     * The batch enters the pool before the next round starts. successCache grows over the whole
     * run and the same list goes on to every round.
     */
    override fun invoke(batch: List<RewardWrapperModel>) {
        successCache.addAll(batch)
        manager.putWrapper(batch)
        manager.multiKeyApply(activity, all.drop(AdConfig.adKeyConcurrent), successCache, result)
    }
}

/**
 * After one batch of the same-value cache: the loaded ads go into the pool, and the rest of [all] is loaded.
 */
internal class SameValueMultiKeyResult(
    private val all: List<AdInfo>,
    private val successCache: MutableList<RewardWrapperModel>,
    private val baseCacheCount: Int,
    private val result: (List<RewardWrapperModel>) -> Unit,
    private val manager: SameValueCacheManager,
    private val activity: Activity
) : (List<RewardWrapperModel>) -> Unit {
    /**
     * baseCacheCount passes unchanged to every round of the run.
     */
    override fun invoke(batch: List<RewardWrapperModel>) {
        successCache.addAll(batch)
        manager.putWrapper(batch)
        manager.multiKeyApply(activity, all.drop(AdConfig.adKeyConcurrent), baseCacheCount, successCache, result)
    }
}

/**
 * Takes the slots loaded for the templates' keys and loads those with a template's price into the pool.
 */
internal class SameValueLoadCallback(
    private val targets: MutableList<AdInfo>,
    private val manager: SameValueCacheManager
) : (MutableMap<String, List<AdInfo>>) -> Unit {
    /**
     * Prices are matched as stored, not through PriceUtil, and a price must equal a template's
     * exactly. The result of the load is not used.
     */
    override fun invoke(slots: MutableMap<String, List<AdInfo>>) {
        val prices = targets.map { it.or }.toSet()
        val same = slots.values.flatten().filter { it.or in prices }
        manager.multiKeyApply(manager.activity, same) {}
    }
}
