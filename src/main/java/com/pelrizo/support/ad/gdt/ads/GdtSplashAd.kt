/*
 * Wraps a GDT splash ad behind SplashAdWrapper. loadAd logs a request event, builds a SplashAD
 * through GdtSdk with a listener, stores it and fetches it without showing it. When the SDK
 * reports the ad as loaded, the listener shows it in the container and reports true to the caller.
 * A no-ad callback reports false instead. Every other callback logs an event with the ad key:
 * dismissal runs skipAction, and exposure and click update adInfo.
 */
package com.pelrizo.support.ad.gdt.ads

import android.content.Context
import android.view.ViewGroup
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.loader.SplashAdWrapper
import com.pelrizo.support.ad.base.loader.size.AdSize
import com.pelrizo.support.ad.gdt.GdtSdk
import com.pelrizo.support.ad.gdt.info.GdtAdInfo
import com.pelrizo.support.ad.gdt.report.ClickTracker

class GdtSplashAd(
    val container: ViewGroup,
    override val adInfo: GdtAdInfo,
    size: AdSize?,
    override val context: Context,
    val skipAction: () -> Unit,
) : SplashAdWrapper<GdtAdInfo, SplashAD> {

    /**
     * Stays null until loadAd() has created the SplashAD.
     */
    override val ad: SplashAD?
        get() = splashAd

    /**
     * Set only after createSplashAd returns. The listener reads it later, so callbacks find the
     * stored instance.
     */
    private var splashAd: SplashAD? = null

    override fun loadAd(result: (Boolean) -> Unit) {
        AdEventTracker.reportEvent(
            AdManager.getContext(),
            "bu_splash", "广点通开始请求_${adInfo.adKey}"
        )
        // The ad is only fetched here; it is shown into the container once loaded.
        val ad = GdtSdk.createSplashAd(
            context, adInfo.posId(),
            object : SplashADListener {
                override fun onADDismissed() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_splash", "广点通回调关闭_${adInfo.adKey}"
                    )
                    // Dismissal goes to skipAction, not to result, which has already been called
                    // by then.
                    skipAction.invoke()
                }

                override fun onNoAD(p0: AdError?) {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_splash", "广点通请求失败code:${p0?.errorCode}_msg:${p0?.errorMsg}_${adInfo.adKey}_${adInfo.posId()}"
                    )
                    result.invoke(false)
                }

                override fun onADPresent() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_splash", "广点通已展示_${adInfo.adKey}"
                    )
                }

                override fun onADClicked() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_splash", "广点通回调点击_${adInfo.adKey}"
                    )
                    // The click is marked on adInfo before the tracker runs, using the splashAd
                    // field read at click time.
                    adInfo.markClicked()
                    ClickTracker(splashAd, adInfo.adKey).track()
                }

                override fun onADTick(p0: Long) {

                }

                override fun onADExposure() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_splash", "广点通回调曝光_${adInfo.adKey}"
                    )
                    adInfo.markExposed()
                }

                override fun onADLoaded(p0: Long) {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_splash", "广点通数据返回_${adInfo.adKey}"
                    )
                    // If splashAd is still null, nothing is shown, but result still receives true.
                    splashAd?.showAd(container)
                    result.invoke(true)
                }
            },
            adInfo.adParams()?.tk
        )
        // Stored before fetchAdOnly so that load callbacks can reach it. If creation returns null,
        // nothing is fetched and result is never invoked.
        splashAd = ad
        ad?.fetchAdOnly()
    }
}
