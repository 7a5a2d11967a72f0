package com.pelrizo.support.ad.baidu.info

import android.content.Context
import com.pelrizo.support.ad.baidu.data.BaiduAdData
import com.pelrizo.support.ad.baidu.holder.BaiduInterstitialHolder
import com.pelrizo.support.ad.baidu.holder.BaiduRewardVideoHolder
import com.pelrizo.support.ad.baidu.loader.BaiduExpressLoader
import com.pelrizo.support.ad.baidu.wrapper.BaiduSplashWrapper
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdPlatform
import com.pelrizo.support.ad.base.AdnPmType

/**
 * A Baidu slot as the ad server gives it: [sid] is the ad place id, [tag] the slot's tag; [sus]/[cus] are the
 * show/click tracking URLs. The reward video's material is kept once loaded.
 */
class BaiduAdInfo(
    override val adKey: String,
    override val sid: String?,
    override val adId: Int?,
    override val gid: String?,
    override val pmt: String,
    override val adnt: String?,
    override val or: String?,
    private val tag: String?,
    private val sus: List<String>?,
    private val cus: List<String>?
) : AdInfo {
    override val adSlot: String
        get() = AdPlatform.BD.value

    var adData: BaiduAdData? = null
        private set

    /**
     * A missing tag or sid becomes an empty string.
     */
    fun getAdTag(): String = tag ?: ""

    fun getPosId(): String = sid ?: ""

    /**
     * The SDK holder for this slot's format: reward video, interstitial, splash, or feed (express) for the rest.
     */
    fun createAd(context: Context): Any? = when (pmt) {
        // pmt selects the format. An unknown or empty pmt falls through to the feed loader.
        AdnPmType.AdnPmTypeJlsp.value -> BaiduRewardVideoHolder(context, getPosId())
        AdnPmType.AdnPmTypeCp.value -> BaiduInterstitialHolder(context, getPosId())
        AdnPmType.AdnPmTypeKp.value -> BaiduSplashWrapper(context, getPosId())
        else -> BaiduExpressLoader(context, getPosId())
    }

    fun reportShow() {
        // Every URL in the list goes to trackUrl after replaceMacros. A null list sends nothing.
        sus?.forEach { trackUrl(replaceMacros(it)) }
    }

    fun reportClick() {
        cus?.forEach { trackUrl(replaceMacros(it)) }
    }

    fun setAdData(data: BaiduAdData) {
        adData = data
    }
}
