/*
 * Loads one ad from a list of slots: loadAds adds one AdRequest ad, sorts by price, then tries
 * slots in order until a created wrapper reports itself available, passing it or, once the list
 * runs out, null to the caller. A loaded ResultAd is then settled as the bidding winner against
 * the rest of the list.
 */
package com.pelrizo.support.ad.base.loader

import android.content.Context
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.BiddingAdInfo
import com.pelrizo.support.ad.base.wrapper.AdCallback
import com.pelrizo.support.ad.base.wrapper.AdWrapper
import com.pelrizo.support.ad.base.wrapper.ResultAd
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.ad.base.m.AdLoadListener
import com.pelrizo.support.ad.base.model.AdGroup

interface AdLoader<T : AdWrapper> {
    fun loadAds(ad: MutableList<AdInfo>?, callback: (T?) -> Unit) {
        val list = ad ?: ArrayList()
        // The AdRequest ad is added before trying starts so it takes its price-ranked place;
        // onDone runs even when none came back.
        requestAds(list) {
            startLoadBidAd(list, callback)
        }
    }

    fun createAd(data: AdInfo): T?
    fun getContext(): Context
    val adType: String?

    fun loadAdByKey(adKey: String, callback: (T?) -> Unit) {
        AdManager.load(arrayOf(adKey), object : AdLoadListener {
            // With nothing found or a failed load, the loader still runs on an empty list, leaving
            // the AdRequest ad as the only candidate.
            override fun onLoadEmpty() {
                loadAds(ArrayList(), callback)
            }

            override fun onLoadFailed(ids: Array<out String?>, message: String?, throwable: Throwable?) {
                loadAds(ArrayList(), callback)
            }

            override fun onLoadSuccessful(ad: MutableList<AdGroup>) {
                loadAds(ad[0].list ?: ArrayList(), callback)
            }
        })
    }

    private fun requestAds(ad: MutableList<AdInfo>, onDone: () -> Unit) {
        AdRequest(adType).request(getContext()) { adInfo ->
            adInfo?.also {
                ad.add(it)
                // Sorting happens only when an ad was added; otherwise the list keeps the order it
                // came in.
                sortByPrice(ad)
            }
            onDone()
        }
    }

    // Highest price first
    private fun sortByPrice(ad: MutableList<AdInfo>?) {
        if (ad != null && ad.size > 1) {
            // The arguments are swapped to sort descending: parsed prices 3 and 8 come out as 8
            // then 3.
            ad.sortWith { o1, o2 ->
                compareValues(PriceUtil.parsePrice(o2.or), PriceUtil.parsePrice(o1.or))
            }
        }
    }

    // Tries the ads one after another, starting after the given index, until one loads
    private fun startLoadBidAd(
        ad: MutableList<AdInfo>,
        callback: (T?) -> Unit,
        index: Int = -1
    ) {
        val newIndex = index + 1
        if (ad.isEmpty()) {
            callback(null)
            return
        }

        if (newIndex >= ad.size) {
            callback(null)
            return
        }

        val next = ad[newIndex]
        val adData = createAd(next)
        if (adData != null) {
            // The next slot is tried only from this callback, so loads run one at a time.
            adData.loadAd(AdCallback(next) { available ->
                if (available) {
                    if (adData is ResultAd<*, *>) {
                        resolveBidding(adData.adInfo, ad)
                    }
                    callback(adData)
                } else {
                    startLoadBidAd(ad, callback, newIndex)
                }
            })
        } else {
            startLoadBidAd(ad, callback, newIndex)
        }
    }

    // Passes the winner on to the bidding ads and reports the loss to the others
    private fun resolveBidding(winner: AdInfo, all: MutableList<AdInfo>) {
        val bidding = ArrayList<AdInfo>().apply {
            for (ad in all) {
                if (ad is BiddingAdInfo && ad.hasBidResult()) add(ad)
            }
        }

        val adType = adType
        if (adType.isNullOrBlank()) return
        if (!all.contains(winner) || bidding.isEmpty()) return

        @Suppress("LocalVariableName")
        val `match-index` = all.indexOf(winner)
        AdManager.setBiddingWinner(winner)
        val isBiddingAd = winner is BiddingAdInfo
        if (isBiddingAd && (winner as BiddingAdInfo).hasBidResult()) {
            // The competitor is the next-ranked ad, or null if the winner is last.
            winner.setCompetitor(if (all.size > `match-index` + 1) all[`match-index` + 1] else null)
        }
        if (bidding.contains(winner)) {
            bidding.remove(winner)
        }

        for (ad in bidding) {
            @Suppress("LocalVariableName")
            val `ad-index` = all.indexOf(ad)
            if (ad is BiddingAdInfo && ad.hasBidResult()) {
                // Bidders ranked after the winner lost on price, while those ranked before it were
                // tried first and did not load: with the winner at index 1, a bidder at 0 gets
                // NO_DATA and one at 2 gets LOW_PRICE.
                if (`ad-index` > `match-index`) {
                    ad.reportLoss(winner, LossReason.LOW_PRICE)
                } else {
                    ad.reportLoss(winner, LossReason.NO_DATA)
                }
            }
        }
    }
}
