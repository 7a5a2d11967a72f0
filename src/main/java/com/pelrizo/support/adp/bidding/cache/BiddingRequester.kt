/*
 * Turns one ad key's configuration into a list of priced bids. getCompleteBiddingListInfo checks
 * the context, then getBiddingListMInfoAd loads the key's ad group through AdManager. It groups
 * the entries by platform slot, samples a per-platform number of them and keeps the unpriced
 * BiddingAdInfo entries. startRequestHBQueue sends these in batches of bidConcurrentCount through
 * optRequestHB and passes every returned info to the caller once all batches finish. A failed or
 * empty load, or a missing key or context, ends with null instead.
 */
package com.pelrizo.support.adp.bidding.cache

import android.content.Context
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.AdPlatform
import com.pelrizo.support.ad.base.BiddingAdInfo
import com.pelrizo.support.ad.base.m.AdLoadListener
import com.pelrizo.support.ad.base.model.AdGroup

class BiddingRequester(
    private val adKey: String?,
    internal val bidConcurrentCount: Int,
    private val bidBDServeCount: Int,
    private val bidGTServeCount: Int,
    private val bidKSServeCount: Int,
    private val bidTTServeCount: Int,
    private val supportAdn: String,
) {
    internal fun getBiddingListMInfoAd(context: Context, end: (List<AdInfo>?) -> Unit) {
        // Without a key nothing can be loaded, so the callback gets null at once.
        if (adKey == null || adKey.isBlank()) {
            end.invoke(null)
        } else {
            val tempBidInfo = ArrayList<BiddingAdInfo>()
            AdManager.load(
                arrayOf(adKey),
                object : AdLoadListener {
                    override fun onLoadFailed(
                        ids: Array<out String?>,
                        message: String?,
                        throwable: Throwable?
                    ) {
                        end.invoke(null)
                    }

                    override fun onLoadSuccessful(ad: MutableList<AdGroup>) {
                        // Only the first ad group is used; the LinkedHashMap keeps slots in the
                        // order they first appear.
                        val cache = LinkedHashMap<String?, MutableList<AdInfo?>?>()
                        (ad.ifEmpty { null })?.get(0)
                            ?.list
                            ?.ifEmpty { null }
                            ?.let { list ->
                                for (info in list) {
                                    if (cache[info.adSlot] == null) {
                                        cache[info.adSlot] = ArrayList()
                                    }
                                    // supportAdn is split on commas with no trimming, so a slot
                                    // must match one piece exactly. Unsupported slots still get an
                                    // empty list, which the loop below skips.
                                    if (supportAdn.split(",").contains(info.adSlot)) {
                                        cache[info.adSlot]?.add(info)
                                    }
                                }
                            }
                        for (entry in cache.entries) {
                            // Each known platform has its own sample size; any other slot gets
                            // one.
                            val bidServe: Int = when {
                                entry.key == AdPlatform.BD.value -> bidBDServeCount
                                entry.key == AdPlatform.GDT.value -> bidGTServeCount
                                entry.key == AdPlatform.KS.value -> bidKSServeCount
                                entry.key == AdPlatform.PANGlE.value -> bidTTServeCount
                                else -> {
                                    1
                                }
                            }
                            val bidList = entry.value?.ifEmpty { null } ?: continue
                            // Takes a random sample of at most bidServe entries. For example, five
                            // BD entries with bidBDServeCount 2 yield two random ones.
                            val result = bidList.shuffled()
                            val resultAdInfos = result.subList(
                                0,
                                if (bidServe < bidList.size) bidServe else bidList.size
                            )
                            for (info in resultAdInfos) {
                                // Only entries that have no price yet and can bid are sent out;
                                // priced or non-bidding entries are dropped.
                                if (info!!.or.isNullOrBlank() && info is BiddingAdInfo) {
                                    // 竞价对象待调取
                                    info.attachContext(context)
                                    tempBidInfo.add(info)
                                }
                            }
                        }
                        startRequestHBQueue(
                            tempBidInfo,
                            end = { end.invoke(it) }
                        )
                    }

                    override fun onLoadEmpty() {
                        end.invoke(null)
                    }
                })
        }
    }


    /**
     * 获取竞价完成的广告列表
     * */
    fun getCompleteBiddingListInfo(context: Context?, result: (List<AdInfo>?) -> Unit) {
        // With no context the flow ends with null before any load starts.
        if (context == null) {
            result.invoke(null)
        } else {
            //获取竞价列表信息
            getBiddingListMInfoAd(context, result)
        }
    }

    /**
     * 尝试各平台竞价请求
     * */
    internal fun optRequestHB(bidList: List<BiddingAdInfo>, end: (List<AdInfo>) -> Unit) {
        var finishedCount = 0
        val resultAdInfos = ArrayList<AdInfo>()
        if (bidList.isEmpty()) {
            end.invoke(resultAdInfos)
        } else {
            for (item in bidList) {
                // The batch callback fires once, only after every item has called back. Null
                // answers count toward the total but are left out of the result.
                item.requestBid { info ->
                    finishedCount++
                    if (info != null) {
                        resultAdInfos.add(info)
                    }
                    // 本批次全部返回后回调
                    if (finishedCount == bidList.size) {
                        end.invoke(resultAdInfos)
                    }
                }
            }
        }
    }


    /**
     * 按并发数分批进行竞价请求
     * */
    internal fun startRequestHBQueue(
        resultAdInfos: MutableList<BiddingAdInfo>,
        successCache: MutableList<AdInfo> = ArrayList(),
        end: (List<AdInfo>) -> Unit
    ) {
        if (resultAdInfos.isEmpty()) {
            end.invoke(successCache)
        } else {
            // For example, seven bids with a concurrency of 3 go out as batches of 3, 3 and 1.
            // Each batch waits for the one before it, results collect in successCache, and the
            // empty remainder ends the chain.
            optRequestHB(
                if (resultAdInfos.size > bidConcurrentCount) {
                    //超出限定的竞价个数
                    resultAdInfos.subList(0, bidConcurrentCount)
                } else {
                    resultAdInfos
                }, { batchResult ->
                    successCache.addAll(batchResult)
                    // 继续请求剩余的竞价对象
                    startRequestHBQueue(
                        resultAdInfos.drop(bidConcurrentCount).toMutableList(),
                        successCache,
                        end
                    )
                }
            )
        }
    }


}
