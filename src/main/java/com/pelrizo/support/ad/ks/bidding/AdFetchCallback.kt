package com.pelrizo.support.ad.ks.bidding

import com.google.gson.Gson
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.event.AdUtils
import com.pelrizo.support.ad.ks.model.KsBidResult

/**
 * Takes the answer of a Kuaishou bid request: a good answer becomes [ad]'s bid result and [adInfo] is handed
 * to [result]; anything else hands null. [result] runs on the main thread.
 */
class AdFetchCallback(
    private val ad: KsBiddingAd,
    private val result: (AdInfo?) -> Unit,
    private val adInfo: KsBiddingAd
) : (String?) -> Unit {
    override fun invoke(body: String?) {
        val bid = runCatching {
            val answer = Gson().fromJson(body, KsBidAnswer::class.java)
            if (answer?.code == 0) answer.data else null
        }.getOrNull()
        AdUtils.getHandler().post {
            if (bid != null) {
                ad.bidResult = bid
                result(adInfo)
            } else {
                result(null)
            }
        }
    }

    private class KsBidAnswer(val code: Int?, val data: KsBidResult?)
}
