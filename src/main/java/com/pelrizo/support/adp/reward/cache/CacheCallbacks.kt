package com.pelrizo.support.adp.reward.cache

import android.app.Activity
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.adp.reward.AdConfig
import com.pelrizo.support.adp.reward.model.RewardWrapperModel

/**
 * Highest price first.
 */
internal class AdKeyComparator : Comparator<AdInfo> {
    /**
     * o2 before o1 sorts in descending order: a price of 30 comes before 20.
     */
    override fun compare(o1: AdInfo, o2: AdInfo): Int = compareValues(PriceUtil.toPrice(o2.or), PriceUtil.toPrice(o1.or))
}

/**
 * Groups the loaded slots by network (adSlot) for [callback].
 */
internal class AdKeyLoadCallback(
    private val callback: ((MutableMap<String, List<AdInfo>>) -> Unit)?
) : (List<AdInfo>) -> Unit {
    override fun invoke(slots: List<AdInfo>) {
        // groupBy keeps the slots' order inside each group. A null [callback] drops the result.
        callback?.invoke(slots.groupBy { it.adSlot }.toMutableMap())
    }
}

/**
 * Groups the loaded slots of the networks [adns] by network for [callback].
 */
internal class AdKeyAdnLoadCallback(
    private val callback: ((MutableMap<String, List<AdInfo>>) -> Unit)?,
    private val adns: List<String>
) : (List<AdInfo>) -> Unit {
    override fun invoke(slots: List<AdInfo>) {
        // Slots of other networks are dropped, and a network without a slot gets no key.
        callback?.invoke(slots.filter { it.adSlot in adns }.groupBy { it.adSlot }.toMutableMap())
    }
}

/**
 * After one batch of the tiered cache: keeps the loaded ads and loads the rest of [all].
 */
internal class MultiKeyApplyCallback(
    private val all: List<AdInfo>,
    private val successCache: MutableList<RewardWrapperModel>,
    private val result: (List<RewardWrapperModel>) -> Unit,
    private val cache: RewardCache,
    private val activity: Activity
) : (List<RewardWrapperModel>) -> Unit {
    /**
     * This round's batch goes only into successCache; this callback puts nothing into a pool.
     */
    override fun invoke(batch: List<RewardWrapperModel>) {
        successCache.addAll(batch)
        cache.multiKeyApply(activity, all.drop(AdConfig.adKeyConcurrent), successCache, result)
    }
}

/**
 * Ends the second (weight) load of the first fill with [initCallback].
 */
internal class LoopApplyResult(private val initCallback: () -> Unit) : () -> Unit {
    override fun invoke() = initCallback()
}
