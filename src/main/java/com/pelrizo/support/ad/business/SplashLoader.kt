/*
 * Builds splash wrappers for the shared AdLoader, each drawn into the given container and handed
 * skipAction, with the SDK wrapper chosen by AdInfo subtype.
 */
package com.pelrizo.support.ad.business

import android.app.Activity
import android.view.ViewGroup
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.loader.SplashAdWrapper
import com.pelrizo.support.ad.base.loader.AdLoader
import com.pelrizo.support.ad.base.loader.size.AdSize
import com.pelrizo.support.ad.base.model.AdType
import com.pelrizo.support.ad.baidu.ads.BaiduSplashAd
import com.pelrizo.support.ad.baidu.info.BaiduAdInfo
import com.pelrizo.support.ad.gdt.ads.GdtSplashAd
import com.pelrizo.support.ad.gdt.info.GdtAdInfo
import com.pelrizo.support.ad.ks.bidding.KsBiddingAd
import com.pelrizo.support.ad.ks.slot.KsSplashAdLoader
import com.pelrizo.support.ad.pangolin.info.PangolinAdInfo
import com.pelrizo.support.ad.pangolin.feed.PangolinSplashLoader

class SplashLoader(
    private val container: ViewGroup,
    private val adSize: AdSize,
    private val context: Activity,
    private val skipAction: () -> Unit
) : AdLoader<SplashAdWrapper<*, *>> {

    override fun getContext(): Activity {
        return context
    }

    /**
     * Recomputed on every read from the current config: the splash key when bd contains it,
     * otherwise null, which makes the shared loader skip bid settlement.
     */
    override val adType: String?
        get() = AdManager.config()?.bd?.let {
            AdType.SPLASH.takeIf { config ->
                it.contains(config.key)
            }
        }?.key

    override fun createAd(data: AdInfo): SplashAdWrapper<*, *>? {
        // Only the PangolinAdInfo and BaiduAdInfo wrappers get adSize; the GdtAdInfo and
        // KsBiddingAd wrappers get null in that position, and any other AdInfo returns null so the
        // slot is skipped.
        return when (data) {
            is GdtAdInfo -> GdtSplashAd(container, data, null, getContext(), skipAction)
            is KsBiddingAd -> KsSplashAdLoader(container, data, null, getContext(), skipAction)
            is PangolinAdInfo -> PangolinSplashLoader(container, data, adSize, getContext(), skipAction)
            is BaiduAdInfo -> BaiduSplashAd(container, data, adSize, getContext(), skipAction)
            else -> null
        }
    }
}
