package com.pelrizo.support.ad.business.loader

import android.app.Activity
import com.pelrizo.support.ad.base.loader.AdLoader
import com.pelrizo.support.ad.base.loader.InterstitialAdWrapper
import com.pelrizo.support.ad.base.loader.AdWrapper
import com.pelrizo.support.ad.base.loader.size.AdSize
import com.pelrizo.support.ad.business.InterstitialLoader
import com.pelrizo.support.ad.business.FeedLoader
import com.pelrizo.support.ad.base.wrapper.AdWrapper as BaseAdWrapper

/**
 * Keeps up to [cacheCount] loaded ads of one ad key, each from the key's waterfall ([loader]).
 */
open class AdKeyCache<T : BaseAdWrapper>(
    private val loader: AdLoader<T>,
    private val adKey: String,
    private val cacheCount: Int
) {
    private val ads = ArrayList<T>()
    private var loading = false

    /**
     * Loads one more ad when fewer than [cacheCount] are kept and no load is running.
     */
    fun preload() {
        ads.removeAll { !it.isValid() }
        if (loading || ads.size >= cacheCount) return
        loading = true
        loader.loadAdByKey(adKey) { ad ->
            loading = false
            if (ad != null) {
                ads.add(ad)
                preload()
            }
        }
    }

    fun getAdList(): List<T> {
        ads.removeAll { !it.isValid() }
        return ArrayList(ads)
    }

    fun remove(ad: Any) {
        ads.remove(ad)
    }
}

/**
 * The cached interstitials of one ad key.
 */
class InterstitialAdManager(activity: Activity, adKey: String, cacheCount: Int, autoShow: Boolean) :
    AdKeyCache<InterstitialAdWrapper<*, *>>(InterstitialLoader(activity).apply { resolveAdType() }, adKey, cacheCount)

/**
 * The cached feed ads of one ad key, of [adSize].
 */
class InterstitialAdLoader(activity: Activity, adKey: String, adSize: AdSize, cacheCount: Int, autoShow: Boolean) :
    AdKeyCache<AdWrapper<*, *>>(FeedLoader(adSize, activity), adKey, cacheCount)
