/*
 * Combines interstitial ads from two sources and shows the one that sorts first by price: an
 * optional InterstitialAdManager and an AdPoolCache built on the constructor's activity. preloadAd
 * fills both sources. showAd merges them, shows the top ad, reports it together with the
 * runner-up, and removes it from both sources. pollAd does the same merge and sort but only reads
 * the top AdInfo.
 */
package com.pelrizo.happlaylet.utils

import android.app.Activity
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.listener.InterstitialAdListener
import com.pelrizo.support.ad.base.loader.InterstitialAdWrapper
import com.pelrizo.support.ad.business.loader.InterstitialAdManager
import com.pelrizo.support.adp.cache.AdPoolCache
import com.pelrizo.support.utils.utils.ActivityUtils

/**
 * The constructor activity is used only to build the two loaders; showAd shows on the activity
 * passed to it. cacheCount goes only to the InterstitialAdManager.
 */
class AdShowManager(mContext: Activity, cacheCount: Int) {

    private val activity: Activity = mContext

    private val splashAdLoader = AdPoolCache(activity)

    private var interstitialAdManager: InterstitialAdManager? = null

    init {
        // Only the first entry of ik is used. With null or empty ik the manager stays null, every
        // later ?. call skips it, and the pool cache is the only source.
        AdManager.config()?.ik.takeIf { !it.isNullOrEmpty() }?.let {
            interstitialAdManager = InterstitialAdManager(
                activity, it[0], cacheCount, false
            )
        }
    }

    fun preloadAd() {
        interstitialAdManager?.preload()
        splashAdLoader.loadAd()
    }

    /**
     * 展示当前价格最高的广告，展示的广告通过 result 回调，无广告时回调 null
     */
    fun showAd(
        activity: Activity,
        listener: InterstitialAdListener,
        result: (value: InterstitialAdWrapper<*, *>?) -> Unit
    ) {
        // An invalid activity yields a null result first, then onError with code -1; no ad is
        // taken from either source.
        if (ActivityUtils.isInvalid(activity)) {
            result.invoke(null)
            listener.onError(-1, "")
            return
        }

        val adList = mutableListOf<InterstitialAdWrapper<*, *>>()
        interstitialAdManager?.getAdList()?.let {
            adList.addAll(it)
        }
        adList.addAll(splashAdLoader.getAdWrapper())

        // Sorting is skipped for zero or one ad, since the order cannot change.
        if (adList.size > 1) {
            adList.sortWith(AdPoolCache.PriceComparator())
        }
        if (adList.isNullOrEmpty()) {
            result.invoke(null)
            listener.onError(-1, "暂无广告")
            return
        }

        // Example: three ads sorted as A, B, C means A is shown, B's adInfo is reported as the
        // comparison, and C stays in its source. With a single ad the comparison is null.
        val currentAdWrapper = adList.removeAt(0)
        val comparisonAdWrapper = if (adList.isEmpty()) null else adList.removeAt(0)
        // Both removal calls receive the chosen ad, whichever source supplied it.
        splashAdLoader.removeCacheAdWithReport(
            currentAdWrapper, comparisonAdWrapper?.adInfo
        )
        interstitialAdManager?.remove(currentAdWrapper)

        // The wrapper forwards every callback to the caller's listener and is set before show is
        // called. On close it also destroys the ad after forwarding.
        currentAdWrapper.setListener(object : InterstitialAdListener {
            override fun onLoaded() {
                listener.onLoaded()
            }

            override fun onShow() {
                listener.onShow()
            }

            override fun onClick() {
                listener.onClick()
            }

            override fun onClose() {
                listener.onClose()
                currentAdWrapper.destroy()
            }

            override fun onError(code: Int, msg: String) {
                listener.onError(code, msg)
            }

            override fun onRenderSuccess() {
                listener.onRenderSuccess()
            }
        })
        currentAdWrapper.show(activity)

        // result fires right after show is called, not when the ad closes.
        result.invoke(currentAdWrapper)
    }

    /**
     * 返回当前价格最高的广告信息
     */
    fun pollAd(): AdInfo? {
        // No removal, report or show happens here, so repeated calls return the same top AdInfo
        // until showAd takes that ad.
        val adList = mutableListOf<InterstitialAdWrapper<*, *>>()
        val adWrapperList = interstitialAdManager?.getAdList() ?: mutableListOf()
        adList.addAll(adWrapperList)
        adList.addAll(splashAdLoader.getAdWrapper())
        if (adList.size > 1) {
            adList.sortWith(AdPoolCache.PriceComparator())
        }

        return if (adList.isNotEmpty()) {
            adList[0].adInfo
        } else {
            null
        }
    }
}
