/*
 * Loads a KsAdSDK splash ad for the slot in adInfo, attaches its view to container and turns the
 * SDK callbacks into one Boolean result callback plus the skipAction hook. loadAd builds a KsScene
 * from adInfo.sid and keeps the loaded ad in splashAd. It then hands a KsSplashInteractionListener
 * both the loader and the same result callback, so result can be called again after the load, when
 * showing fails. Exposure and click reports go through adInfo and KsAdTracker, and skipping,
 * finishing or failing to show the splash calls skipAction.
 */
package com.pelrizo.support.ad.ks.slot

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.kwad.sdk.api.KsAdSDK
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsScene
import com.kwad.sdk.api.KsSplashScreenAd
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.loader.SplashAdWrapper
import com.pelrizo.support.ad.base.loader.size.AdSize
import com.pelrizo.support.ad.ks.bidding.KsBiddingAd
import com.pelrizo.support.ad.ks.tracker.KsAdTracker

class KsSplashAdLoader(
    val container: ViewGroup,
    override val adInfo: KsBiddingAd,
    adSize: AdSize?,
    override val context: Context,
    val skipAction: () -> Unit,
) : SplashAdWrapper<KsBiddingAd, KsSplashScreenAd>,EcpmProvider {
    /**
     * Holds the last loaded ad. Once it is non-null, loadAd returns at once and getEcpm reads the
     * price from it; before that, getEcpm returns null.
     */
    var splashAd: KsSplashScreenAd? = null
        private set
    override val ad: KsSplashScreenAd? get() = splashAd

    override fun getEcpm(): Int? {
        return splashAd?.getECPM()
    }

    override fun loadAd(result: (Boolean) -> Unit) {
        // A second call after a successful load reports true at once, with no new request and no
        // re-attaching of the view.
        if (splashAd != null) {
            result.invoke(true)
            return
        }
        AdEventTracker.reportEvent(AdManager.getContext(), "bu_splash", "快手需要请求_${adInfo.adKey}")
        val adScene = KsScene.Builder(adInfo.sid.toLong()).build()
        KsAdSDK.getLoadManager()?.loadSplashScreenAd(adScene, object : KsLoadManager.SplashScreenAdListener {
            override fun onError(code: Int, msg: String) {
                AdEventTracker.reportEvent(
                    AdManager.getContext(),
                    "bu_splash",
                    "快手请求失败code:${code}_msg:${msg}_${adInfo.adKey}_${adInfo.sid}"
                )
                result.invoke(false)
            }

            override fun onSplashScreenAdLoad(splashScreenAd: KsSplashScreenAd?) {
                splashAd = splashScreenAd
                // shown is the value of the let block: Unit when the ad is non-null and null
                // otherwise, and null selects the failure branch below. result(true) fires before
                // the view is built, so the caller learns of success at load time, not at
                // exposure.
                val shown = splashScreenAd?.let {
                    result.invoke(true)
                    val tracker = KsAdTracker(splashScreenAd, adInfo.adKey)
                    val adListener =
                        KsSplashInteractionListener(this@KsSplashAdLoader, tracker, result)
                    val view: View = splashScreenAd.getView(container.context,adListener)
                    // Clearing container first leaves the splash view as its only child.
                    container.removeAllViews()
                    container.addView(view)

                }
                if (shown == null){
                    result.invoke(false)
                }
            }

            override fun onRequestResult(adNumber: Int) {
            }

        })

    }



    /**
     * Holds the loader to reach adInfo and skipAction, and holds the load's result callback so
     * that a show error can report false after the load has already reported true.
     */
    private class KsSplashInteractionListener(
        val loader: KsSplashAdLoader,
        val tracker: KsAdTracker,
        val result: (Boolean) -> Unit,
    ) : KsSplashScreenAd.SplashScreenAdInteractionListener {
        override fun onAdShowStart() {
            AdEventTracker.reportEvent(AdManager.getContext(), "bu_splash", "快手回调曝光_${loader.adInfo.adKey}")
            loader.adInfo.reportSus()
        }
        /**
         * skipAction runs before the event is reported, so the caller moves past the splash even
         * when display fails.
         */
        override fun onAdShowError(code: Int, msg: String?) {
            loader.skipAction()
            AdEventTracker.reportEvent(
                AdManager.getContext(),
                "bu_splash",
                "快手请求失败code:${code}_msg:${msg}_${loader.adInfo.adKey}_${loader.adInfo.sid}"
            )
            result.invoke(false)
        }

        override fun onAdClicked() {
            AdEventTracker.reportEvent(AdManager.getContext(), "bu_splash", "快手回调点击_${loader.adInfo.adKey}")
            loader.adInfo.reportCus()
            tracker.trackClick()
        }
        override fun onDownloadTipsDialogDismiss() {
        }

        override fun onDownloadTipsDialogShow() {
        }

        override fun onDownloadTipsDialogCancel() {
        }

        /**
         * skipAction is called here, in onAdShowEnd and in onAdShowError.
         */
        override fun onSkippedAd() {
            loader.skipAction()
            AdEventTracker.reportEvent(AdManager.getContext(), "bu_splash", "快手跳过_${loader.adInfo.adKey}")
        }

        override fun onAdShowEnd() {
            loader.skipAction()
            AdEventTracker.reportEvent(AdManager.getContext(), "bu_splash", "快手开屏结束_${loader.adInfo.adKey}")
        }
    }

}
