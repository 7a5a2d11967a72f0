package com.pelrizo.support.adp.bidding

import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.BiddingAdInfo
import kotlin.jvm.internal.Ref

/**
 * Gathers the answers of one batch of bid requests: each priced slot is kept, and [end] gets them once every
 * request of [bidList] has answered.
 */
internal class BidOptCallback(
    private val sharedRef: Ref.IntRef,
    private val list: ArrayList<AdInfo>,
    private val bidList: List<BiddingAdInfo>,
    private val end: (List<AdInfo>?) -> Unit
) : (AdInfo?) -> Unit {
    /**
     * One instance serves the whole batch through the shared counter. A null answer still counts,
     * so a failed bid does not hold the batch back. The == check fires [end] once, and an empty
     * bidList never fires it.
     */
    override fun invoke(info: AdInfo?) {
        sharedRef.element += 1
        info?.let { list.add(it) }
        if (sharedRef.element == bidList.size) end(list)
    }
}

/**
 * Hands the priced slots of the whole queue to [end].
 */
internal class BidEndCallback(private val end: (List<AdInfo>?) -> Unit) : (List<AdInfo>?) -> Unit {
    override fun invoke(list: List<AdInfo>?) = end(list)
}

/**
 * After one batch: keeps its priced slots and requests the rest of the queue.
 */
internal class BidQueueCallback(
    private val resultAdInfos: List<BiddingAdInfo>,
    private val manager: BidRequestManager,
    private val successCache: List<AdInfo>,
    private val end: (List<AdInfo>?) -> Unit
) : (List<AdInfo>?) -> Unit {
    /**
     * Drops the bidConcurrentCount requests this batch sent: 5 queued with a count of 2 leaves 3.
     * successCache is not changed; a new list carries the slots on.
     */
    override fun invoke(batch: List<AdInfo>?) {
        val done = successCache + (batch ?: emptyList())
        manager.startRequestHBQueue(resultAdInfos.drop(manager.bidConcurrentCount), done, end)
    }
}
