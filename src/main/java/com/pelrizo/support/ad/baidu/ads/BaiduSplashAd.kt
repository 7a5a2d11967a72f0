/*
 * Loads a Baidu splash ad into the given container and reports each stage to AdEventTracker under
 * the "bu_splash" category, tagging every label with adKey and sid. loadAd gets a
 * BaiduSplashWrapper from adInfo, attaches a SplashInteractionListener, then starts the load. The
 * listener then fills ad, tells the caller success or failure through the result callback, and
 * shows the ad. It calls skipAction when the splash is dismissed or skipped.
 */
package com.pelrizo.support.ad.baidu.ads

import android.content.Context
import android.view.ViewGroup

import com.baidu.mobads.sdk.api.SplashAd
import com.baidu.mobads.sdk.api.SplashInteractionListener

import com.pelrizo.support.ad.baidu.wrapper.BaiduSplashWrapper
import com.pelrizo.support.ad.baidu.info.BaiduAdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.loader.SplashAdWrapper
import com.pelrizo.support.ad.base.loader.size.AdSize

class BaiduSplashAd(
    val container: ViewGroup,
    override val adInfo: BaiduAdInfo,
    adSize: AdSize?,
    override val context: Context,
    val skipAction: () -> Unit,
) : SplashAdWrapper<BaiduAdInfo, SplashAd> {
    /**
     * Stays null until onADLoaded stores the wrapper's splashAd, because the private setter leaves
     * that callback as its only writer.
     */
    override var ad: SplashAd? = null
        private set

    override fun loadAd(result: (Boolean) -> Unit) {
        AdEventTracker.reportEvent(
            AdManager.getContext(),
            "bu_splash",
            "开始请求百度开屏_${adInfo.adKey}_${adInfo.sid}",
        )
        // If createAd yields anything other than a BaiduSplashWrapper, including null, the caller
        // gets false at once and no listener is attached and no load starts.
        val wrapper = adInfo.createAd(context) as? BaiduSplashWrapper ?: return result(false)
        // The listener is attached before load is called below, so no callback fired during
        // loading is missed.
        wrapper.setListener(object : SplashInteractionListener {
            override fun onADLoaded() {
                ad = wrapper.splashAd
                AdEventTracker.reportEvent(
                    AdManager.getContext(),
                    "bu_splash",
                    "百度数据返回_${adInfo.adKey}_${adInfo.sid}",
                )
                // result(true) is delivered before show, so the caller learns of success even if
                // showing in the container then fails.
                result(true)
                ad?.show(container)
            }

            override fun onAdCacheFailed() {
                AdEventTracker.reportEvent(
                    AdManager.getContext(),
                    "bu_splash",
                    "百度缓存失败_${adInfo.adKey}_${adInfo.sid}",
                )
            }

            override fun onAdCacheSuccess() {
                AdEventTracker.reportEvent(
                    AdManager.getContext(),
                    "bu_splash",
                    "百度缓存成功_${adInfo.adKey}_${adInfo.sid}",
                )
            }

            override fun onAdClick() {
                AdEventTracker.reportEvent(
                    AdManager.getContext(),
                    "bu_splash",
                    "百度回调点击_${adInfo.adKey}_${adInfo.sid}",
                )
                // Besides the event log, click and exposure are forwarded to adInfo.reportClick
                // and adInfo.reportShow.
                adInfo.reportClick()
            }

            override fun onAdDismissed() {
                AdEventTracker.reportEvent(
                    AdManager.getContext(),
                    "bu_splash",
                    "百度回调关闭_${adInfo.adKey}_${adInfo.sid}",
                )
                // Dismissal and skip both end the splash through skipAction.
                skipAction.invoke()
            }

            override fun onAdExposed() {
                AdEventTracker.reportEvent(
                    AdManager.getContext(),
                    "bu_splash",
                    "百度回调曝光_${adInfo.adKey}_${adInfo.sid}",
                )
                adInfo.reportShow()
            }

            override fun onAdFailed(p0: String?) {
                AdEventTracker.reportEvent(
                    AdManager.getContext(),
                    "bu_splash",
                    "百度请求失败code:-1_msg:${p0 ?: ""}_${adInfo.adKey}_${adInfo.sid}",
                )
                // A failure logs the SDK message, or an empty string when it is null, with a fixed
                // code of -1, then tells the caller false.
                result(false)
            }

            override fun onAdPresent() {
                AdEventTracker.reportEvent(
                    AdManager.getContext(),
                    "bu_splash",
                    "百度已展示_${adInfo.adKey}_${adInfo.sid}",
                )
            }

            override fun onAdSkip() {
                AdEventTracker.reportEvent(
                    AdManager.getContext(),
                    "bu_splash",
                    "百度点击跳过_${adInfo.adKey}_${adInfo.sid}",
                )
                skipAction.invoke()
            }

            override fun onLpClosed() {
                AdEventTracker.reportEvent(
                    AdManager.getContext(),
                    "bu_splash",
                    "百度落地页关闭_${adInfo.adKey}_${adInfo.sid}",
                )
            }
        })
        wrapper.load()
    }
}
