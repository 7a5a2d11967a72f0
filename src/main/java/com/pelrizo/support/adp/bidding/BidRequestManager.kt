/*
 * Loads the ad group for adKey and keeps the ads whose slot appears in the comma-separated
 * supportAdn. It takes a random subset of each slot, capped per platform, and queues the unpriced
 * BiddingAdInfo entries for bidding. Bids run in batches of at most bidConcurrentCount:
 * optRequestHB sends one batch, and its outcome goes to BidQueueCallback along with the whole
 * queue, this manager and the successes collected so far. A blank key, an empty load or a failed
 * load reports null.
 */
package com.pelrizo.support.adp.bidding

import android.content.Context
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.AdPlatform
import com.pelrizo.support.ad.base.BiddingAdInfo
import com.pelrizo.support.ad.base.m.AdLoadListener
import com.pelrizo.support.ad.base.model.AdGroup
import kotlin.jvm.internal.Ref

class BidRequestManager(
    private val adKey: String?,
    internal val bidConcurrentCount: Int,
    private val bidBDServeCount: Int,
    private val bidGTServeCount: Int,
    private val bidKSServeCount: Int,
    private val bidTTServeCount: Int,
    private val supportAdn: String
) {

    internal fun getBiddingListMInfoAd(context: Context, end: (List<AdInfo>?) -> Unit) {
        if (adKey.isNullOrBlank()) {
            end(null)
            return
        }
        val tempBidInfo = ArrayList<BiddingAdInfo>()
        AdManager.load(arrayOf(adKey ?: ""), object : AdLoadListener {
            override fun onLoadEmpty() {
                end(null)
            }

            override fun onLoadFailed(ids: Array<out String?>, message: String?, throwable: Throwable?) {
                end(null)
            }

            override fun onLoadSuccessful(ad: MutableList<AdGroup>) {
                val adCacheSlotMap = LinkedHashMap<String?, ArrayList<AdInfo>>()
                // Only the first AdGroup's list is read. Every slot gets a map entry, even an
                // unsupported one, so unsupported slots end up with empty lists that the loop
                // below skips.
                ad.takeIf { it.isNotEmpty() }?.get(0)?.list?.takeIf { it.isNotEmpty() }?.let {
                    it.forEach { ads ->
                        if (adCacheSlotMap[ads.adSlot] == null) {
                            adCacheSlotMap[ads.adSlot] = arrayListOf()
                        }
                        // Matching is exact per comma-separated token, so a token with surrounding
                        // spaces matches no slot.
                        if (supportAdn.split(",").contains(ads.adSlot)) {
                            adCacheSlotMap[ads.adSlot]?.add(ads)
                        }
                    }
                }
                for ((key, adList) in adCacheSlotMap) {
                    // For example, bidBDServeCount = 2 with five BD ads gives two randomly chosen
                    // BD ads, and any other slot name is capped at one.
                    val maxShowSize = when (key) {
                        AdPlatform.BD.value -> bidBDServeCount
                        AdPlatform.GDT.value -> bidGTServeCount
                        AdPlatform.KS.value -> bidKSServeCount
                        AdPlatform.PANGlE.value -> bidTTServeCount
                        else -> 1
                    }
                    // The shuffle makes the chosen subset differ between loads, and the end index
                    // never exceeds the list size.
                    adList.takeIf { it.isNotEmpty() }?.shuffled()?.subList(
                        0,
                        if (maxShowSize >= adList.size) adList.size else maxShowSize
                    )
                        ?.forEach {  info->
                            // only ads without a price (or) yet are queued for bidding
                            info.takeIf { it.or.isNullOrBlank() }?.takeIf { it is BiddingAdInfo }?.let { ads->
                                ads as BiddingAdInfo
                                ads.attachContext(context)
                                tempBidInfo.add(ads)
                            }
                    }
                }
                startRequestHBQueue(tempBidInfo, end = BidEndCallback(end))
            }
        })
    }


    /**
     * A null context reports null at once through the inline lambda, which is defined and then
     * invoked.
     */
    fun getCompleteBiddingListInfo(context: Context?, result: (List<AdInfo>?) -> Unit) {
        context?.apply {
            getBiddingListMInfoAd(this,result)
        } ?: {
            result(null)
        }()
    }



    internal fun optRequestHB(bidList: List<BiddingAdInfo>, end: (List<AdInfo>?) -> Unit) {
        // Every callback in this batch gets the same counter, the same result list and the full
        // batch.
        val sharedRef = Ref.IntRef()
        val list = ArrayList<AdInfo>()
        // An empty batch completes at once with an empty list, not null.
        if (bidList.isEmpty()) {
            end(list)
            return
        }
        for (ads in bidList) {
            ads.requestBid(
                BidOptCallback(sharedRef, list, bidList, end)
            )
        }
    }

    // requests at most bidConcurrentCount ads at a time
    internal fun startRequestHBQueue(
        resultAdInfos: List<BiddingAdInfo>,
        successCache: List<AdInfo> = ArrayList(),
        end: (List<AdInfo>?) -> Unit
    ) {
        // An empty queue ends with whatever successes have accumulated, which is an empty list on
        // the first call.
        if (resultAdInfos.isEmpty()) {
            end(successCache)
            return
        }
        // For example, seven queued ads with bidConcurrentCount = 3 sends the first three, and
        // BidQueueCallback still receives all seven.
        optRequestHB(
            if (resultAdInfos.size > bidConcurrentCount) {
                resultAdInfos.subList(0, bidConcurrentCount)
            } else {
                resultAdInfos
            },
            end = BidQueueCallback(resultAdInfos, this, successCache, end)
        )
    }
}
