/*
 * Loads a bidding ad list for one key through AdManager and groups the returned ads by adSlot. It
 * shuffles each group and trims it to a per-platform serve count. The surviving BiddingAdInfo
 * items go to a queue that requests bids in rounds of at most AdConfig.bidConcurrentCount.
 * getCompleteBiddingListInfo is the entry point, getBiddingListMInfoAd does the loading and
 * selection, and startRequestHBQueue and optRequestHB call requestBid through callback objects.
 * The companion keeps one static KS failure counter, which every loader instance shares.
 */
package com.pelrizo.support.adp.reward.bid

import android.content.Context
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.AdPlatform
import com.pelrizo.support.ad.base.BiddingAdInfo
import com.pelrizo.support.ad.base.m.AdLoadListener
import com.pelrizo.support.ad.base.model.AdGroup
import com.pelrizo.support.ad.base.i.SourceType
import com.pelrizo.support.ad.ks.bidding.KsBiddingAd
import com.pelrizo.support.adp.filter.FilterManager
import com.pelrizo.support.adp.reward.AdConfig
import kotlin.jvm.internal.Ref

class BiddingListLoader(
    val adKey: String?,
    val ksCacheCount: Int,
) {

    /**
     * Counts KS ads admitted toward AdConfig.bidKSCC. Each load resets it to ksCacheCount, so ads
     * already cached count against the cap.
     */
    var cacheCount: Int = 0


    /**
     * A null context ends at once with null, and no load is started.
     */
    public fun getCompleteBiddingListInfo(context: Context?, result: (List<AdInfo>?) -> Unit): Unit {
        context?.let {
            getBiddingListMInfoAd(context, result)
        } ?: result(null)
    }


    internal fun getBiddingListMInfoAd(context: Context, end: (List<AdInfo>?) -> Unit) {
        // A null or blank key ends with null before anything is loaded.
        if (adKey.isNullOrBlank()) {
            end(null)
            return
        }
        //初始化竞价列表
        cacheCount = ksCacheCount
        val tempBidInfo = mutableListOf<BiddingAdInfo>()

        AdManager.load(
            arrayOf(adKey ?: ""),
            object : AdLoadListener {

                override fun onLoadEmpty() {
                    end(null)
                }

                override fun onLoadFailed(
                    ids: Array<out String?>,
                    message: String?,
                    exception: Throwable?
                ) {
                    end(null)
                }

                override fun onLoadSuccessful(ad: MutableList<AdGroup>) {
                    val listData = mutableMapOf<String, MutableList<AdInfo?>?>()
                    // Only the first AdGroup is read. An empty group list or empty item list
                    // leaves listData empty, so the queue starts with no items.
                    ad.takeIf { it.isNotEmpty() }?.get(0)?.list?.takeIf { it.isNotEmpty() }?.let {
                        it.forEach {
                            // The slot list is created even if the item is not added. A capped KS
                            // slot can therefore stay empty, and the takeIf further down skips it.
                            if (listData[it.adSlot] == null) listData[it.adSlot] = mutableListOf()
                            if (it.adSlot == SourceType.KS.value) {
                                // When the KS load limit is on, KS ads are admitted only while
                                // cacheCount is below bidKSCC. For example, ksCacheCount 1 with
                                // bidKSCC 3 admits at most two KS ads in this load, and the rest
                                // are dropped.
                                if (AdConfig.loadLimitKSEnable == 1) {
                                    if (cacheCount < AdConfig.bidKSCC) {
                                        cacheCount++
                                        listData[it.adSlot]?.add(it)
                                    }
                                } else {
                                    listData[it.adSlot]?.add(it)
                                }
                            } else {
                                listData[it.adSlot]?.add(it)
                            }
                        }


                    }

                    listData.forEach { entry ->
                        val limitCount = when (entry.key) {
                            AdPlatform.BD.value -> AdConfig.bidBDServeCount
                            AdPlatform.GDT.value -> AdConfig.bidGTServeCount
                            AdPlatform.KS.value -> AdConfig.bidKSServeCount
                            AdPlatform.PANGlE.value -> AdConfig.bidTTServeCount
                            else -> 1
                        }
                        entry.value?.takeIf { it.isNotEmpty() }?.let {
                            // Shuffles, then takes the first min(limit, size) items. For example,
                            // five GDT ads with a limit of 2 yield two random ones, and a limit of
                            // 0 yields none.
                            val rePickValueRe = it.shuffled()
                            rePickValueRe.subList(
                                0,
                                if (limitCount >= rePickValueRe.size) rePickValueRe.size
                                else limitCount
                            ).forEach {
                                // 过滤预请求的情况
                                var bidingAdInfo = if (it?.or.isNullOrBlank()) {
                                    it
                                } else {
                                    null
                                }
                                // Items with a non-blank `or` value were set to null above and are
                                // dropped. Only BiddingAdInfo items get the context attached and
                                // join the bid queue.
                                bidingAdInfo?.let {
                                    if (it is BiddingAdInfo) {
                                        it.attachContext(context)
                                        tempBidInfo.add(it)
                                    }
                                }
                            }
                        }
                    }
                    // Runs once, after every slot group has been processed, with end wrapped in
                    // EndCallback.
                    startRequestHBQueue(
                        resultAdInfos = tempBidInfo,
                        end = EndCallback(end)
                    )
                }
            }

        )
    }

    internal fun optRequestHB(bidList: List<BiddingAdInfo>, end: (MutableList<AdInfo>?) -> Unit) {
        // doneRef and RES are shared by every callback in this batch. An empty batch returns the
        // fresh empty list immediately.
        var doneRef = Ref.IntRef()
        val RES = mutableListOf<AdInfo>()
        if (bidList.isEmpty()) {
            end(RES)

            return
        }
        bidList.forEach {
            // Each bid request gets its own BidRequestCallback, carrying the shared counter, the
            // result list, the whole batch and end.
            it.requestBid(BidRequestCallback(it,this ,doneRef, RES, bidList, end))

        }
    }



    // 启动动作占位广告请求
    internal fun startRequestHBQueue(
        resultAdInfos: MutableList<BiddingAdInfo>,
        successCache: MutableList<AdInfo> = mutableListOf(),
        end: (MutableList<AdInfo>?) -> Unit
    ) {
        // An empty queue ends with whatever successCache has collected; by default that is a new
        // empty list.
        if (resultAdInfos.isNullOrEmpty()) {
            end(successCache)
            return
        }
        resultAdInfos.apply {
            // Sends only the first bidConcurrentCount items this round, as a subList view. For
            // example, seven items with a count of 3 send items 0 to 2. The full list,
            // successCache and end go to StartRequestCallback.
            optRequestHB(
                if (this.size > AdConfig.bidConcurrentCount) this.subList(
                    0,
                    AdConfig.bidConcurrentCount
                ) else this
                , StartRequestCallback(resultAdInfos, successCache, this@BiddingListLoader, end)
            )
        }
    }


    companion object {

        /**
         * Counts KS bid failures since the last success. It is static, so it persists across
         * loader instances.
         */
        private var ksFailureCount = 0
        internal fun isLoadKsReqServeEnd(ad: BiddingAdInfo, isSuccess: Boolean, key: Int) {
            // Acts only for a KsBiddingAd when loadAnchorKSEnable is 1 and key is zero or below;
            // any other call changes nothing.
            if (ad is KsBiddingAd && AdConfig.loadAnchorKSEnable == 1 && key <= 0) {
                if(isSuccess){
                    ksFailureCount = 0
                }else{
                    // With bidKSServeCount 3, the first two failures raise the counter to 2 and
                    // the third adds KS to the filter. The counter is not reset then, so each
                    // later failure adds KS again until a success resets it.
                    if(ksFailureCount >= (AdConfig.bidKSServeCount - 1)){
                        //快手竞价不足，过滤掉
                        FilterManager.addFilterAdn(SourceType.KS.value)
                    }else{
                        ksFailureCount++
                    }
                }
            }
        }

    }
}
