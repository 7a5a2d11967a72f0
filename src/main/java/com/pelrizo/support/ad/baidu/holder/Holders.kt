package com.pelrizo.support.ad.baidu.holder

import android.content.Context
import com.baidu.mobads.sdk.api.ExpressInterstitialAd
import com.baidu.mobads.sdk.api.ExpressInterstitialListener
import com.baidu.mobads.sdk.api.RewardVideoAd

/**
 * A Baidu interstitial of one ad place: made at once, loaded by [load].
 */
class BaiduInterstitialHolder(context: Context, placeId: String) {
    /**
     * Made in the constructor, so getAd never returns null here despite its nullable type.
     */
    private val ad = ExpressInterstitialAd(context, placeId)

    fun setAdListener(listener: ExpressInterstitialListener) {
        ad.setLoadListener(listener)
    }

    fun getAd(): ExpressInterstitialAd? = ad

    fun load() {
        ad.load()
    }
}

/**
 * A Baidu reward video of one ad place, made once its listener is set.
 */
class BaiduRewardVideoHolder(private val context: Context, private val placeId: String) {
    /**
     * Null until setAdListener runs, so load before it does nothing.
     */
    private var ad: RewardVideoAd? = null

    fun setAdListener(listener: RewardVideoAd.RewardVideoAdListener) {
        // Each call makes a new ad object and drops any earlier one.
        ad = RewardVideoAd(context, placeId, listener)
    }

    fun getAd(): RewardVideoAd? = ad

    fun load() {
        ad?.load()
    }
}
