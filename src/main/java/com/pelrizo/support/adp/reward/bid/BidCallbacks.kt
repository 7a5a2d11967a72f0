package com.pelrizo.support.adp.reward.bid

import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.BiddingAdInfo
import com.pelrizo.support.adp.reward.AdConfig
import kotlin.jvm.internal.Ref

/**
 * Hands the priced slots of the whole queue to [end].
 */
internal class EndCallback(private val end: (List<AdInfo>?) -> Unit) : (MutableList<AdInfo>?) -> Unit {
    override fun invoke(list: MutableList<AdInfo>?) = end(list)
}

/**
 * Takes one bid's answer: counts the Kuaishou server's answers for the anchor filter, keeps a priced slot,
 * and calls [end] once every bid of [bidList] has answered.
 */
internal class BidRequestCallback(
    private val ad: BiddingAdInfo,
    private val loader: BiddingListLoader,
    private val doneRef: Ref.IntRef,
    private val res: MutableList<AdInfo>,
    private val bidList: List<BiddingAdInfo>,
    private val end: (MutableList<AdInfo>?) -> Unit
) : (AdInfo?) -> Unit {
    override fun invoke(info: AdInfo?) {
        // Reported before counting, with the ad's index in bidList; indexOf gives the first equal
        // entry.
        BiddingListLoader.isLoadKsReqServeEnd(ad, info != null, bidList.indexOf(ad))
        // A null answer still counts. The == check calls [end] once, and an empty bidList never
        // calls it.
        doneRef.element += 1
        info?.let { res.add(it) }
        if (doneRef.element == bidList.size) end(res)
    }
}

/**
 * After one round of bids: keeps its priced slots and requests the rest of the queue.
 */
internal class StartRequestCallback(
    private val all: MutableList<BiddingAdInfo>,
    private val successCache: MutableList<AdInfo>,
    private val loader: BiddingListLoader,
    private val end: (MutableList<AdInfo>?) -> Unit
) : (MutableList<AdInfo>?) -> Unit {
    /**
     * successCache is changed in place and the same list goes to every round. bidConcurrentCount
     * is read now, when the round ends.
     */
    override fun invoke(batch: MutableList<AdInfo>?) {
        batch?.let { successCache.addAll(it) }
        loader.startRequestHBQueue(all.drop(AdConfig.bidConcurrentCount).toMutableList(), successCache, end)
    }
}
