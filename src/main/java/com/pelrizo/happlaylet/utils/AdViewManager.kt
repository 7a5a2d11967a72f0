/*
 * Singleton that hands out one ad view at a time from two sources: an InterstitialAdLoader,
 * created only when fk is non-empty, and an AdWrapperCache. init must run before fetchAdView;
 * until then both sources are null and fetchAdView returns null. Each fetch takes the top ad by
 * WrapperComparator, reports it with the runner-up, removes it and triggers a refill.
 */
package com.pelrizo.happlaylet.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import com.pelrizo.happlaylet.settings.RemoteConfig
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.loader.AdWrapper
import com.pelrizo.support.ad.base.loader.size.AdSize
import com.pelrizo.support.ad.business.loader.InterstitialAdLoader
import com.pelrizo.support.adp.cache.AdWrapperCache
import com.pelrizo.support.utils.utils.DisplayUtils

@SuppressLint("StaticFieldLeak")
object AdViewManager {

    /**
     * Width is the screen width in pixels passed through DisplayUtils.convertPx, and height is -1.
     * The size is computed once, on first access to the object, from AdManager.getContext().
     */
    private val adSize = AdSize(
        DisplayUtils.convertPx(
            AdManager.getContext(),
            AdManager.getContext().resources.displayMetrics.widthPixels
        ), -1
    )

    private fun getCacheCount(): Int {
        return try {
            // A missing or blank value gives 3, a non-numeric one throws from toInt and also gives
            // 3, and "5" gives 5.
            RemoteConfig.getValue("ad_info_cache_count")?.takeIf { it.isNotBlank() }?.toInt() ?: 3
        } catch (e: Throwable) {
            3
        }
    }

    private var cacheAdLoader: AdWrapperCache? = null

    private var interstitialAd: InterstitialAdLoader? = null

    private fun preloadAds() {
        interstitialAd?.preload()

        cacheAdLoader?.loadAd()
    }

    /**
     * Calling init again replaces both loaders with new ones.
     */
    fun init(activity: Activity) {
        AdManager.config()?.fk.takeIf { !it.isNullOrEmpty() }?.let {
            interstitialAd = InterstitialAdLoader(
                activity, it[0], adSize, getCacheCount(), false
            )
        }

        cacheAdLoader = AdWrapperCache(
            adSize, activity
        )

        preloadAds()
    }

    // 取出价格最高的广告，并把次高价一起上报
    fun fetchAdView(): View? {
        val adList = mutableListOf<AdWrapper<*, *>>()
        interstitialAd?.getAdList()?.let {
            adList.addAll(it)
        }
        cacheAdLoader?.getAdWrapper()?.let {
            adList.addAll(it)
        }

        if (adList.size > 1) {
            adList.sortWith(AdWrapperCache.WrapperComparator())
        }
        // When nothing is cached, a refill is started and null is returned.
        if (adList.isNullOrEmpty()) {
            preloadAds()
            return null
        }

        val currentAdWrapper = adList.removeAt(0)

        val comparisonAdWrapper = if (adList.isEmpty()) null else adList.removeAt(0)
        cacheAdLoader?.removeCacheAdWithReport(currentAdWrapper, comparisonAdWrapper?.adInfo)
        interstitialAd?.remove(currentAdWrapper)

        // After every successful take, both sources are asked to preload again.
        preloadAds()

        return currentAdWrapper.getAdView()
    }

}
