/*
 * Loads one KsAdSDK interstitial ad for a bidding slot and shows it when asked. loadAd requests
 * ads for the slot's sid and keeps the first one returned, together with a sound-enabled play
 * config. It then attaches an interaction listener that passes clicks, shows and closes to the
 * InterstitialAdListener and to adInfo. show plays the stored ad. Because nothing clears the
 * stored ad, every later loadAd call reports true without a new request.
 */
package com.pelrizo.support.ad.ks.slot

import android.app.Activity
import android.content.Context
import com.kwad.sdk.api.KsAdSDK
import com.kwad.sdk.api.KsInterstitialAd
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsScene
import com.kwad.sdk.api.KsVideoPlayConfig
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.listener.InterstitialAdListener
import com.pelrizo.support.ad.base.loader.InterstitialAdWrapper
import com.pelrizo.support.ad.ks.bidding.KsBiddingAd
import com.pelrizo.support.ad.ks.wrapper.KsInterstitialAdWrapper
import com.pelrizo.support.utils.utils.ActivityUtils

class KsInterstitialAdLoader(override val adInfo: KsBiddingAd, override val context: Context) :
    InterstitialAdWrapper<KsBiddingAd, KsInterstitialAd>,
    EcpmProvider {

    /**
     * Assigned only in onInterstitialAdLoad and never reset here, so a non-null value drives both
     * the loadAd short-circuit and show.
     */
    private var interstitialAd: KsInterstitialAd? = null
    /**
     * Stays null until a load succeeds, and show passes it to the SDK unchanged.
     */
    private var videoPlayConfig: KsVideoPlayConfig? = null


    /**
     * Null until setListener is called, and until then every listener event is dropped by the safe
     * calls.
     */
    private var listener: InterstitialAdListener? = null
    override val ad: KsInterstitialAd? get() = interstitialAd

    /**
     * Returns null before a successful load, because the price comes from the held ad.
     */
    override fun getEcpm(): Int? = ad?.ecpm

    override fun loadAd(cb: (Boolean) -> Unit) {
        // A previously loaded ad counts as success, so no tracking event or SDK request is made.
        if (ad != null) {
            cb.invoke(true)
            return
        }
        AdEventTracker.reportEvent(
            AdManager.getContext(),
            "bu_video_ads",
            "开始请求快手插屏_${adInfo.adKey}"
        )

        // The String sid must parse as a Long, or toLong throws NumberFormatException before any
        // request is made.
        val scene = KsScene.Builder(adInfo.sid.toLong()).build()
        // If getLoadManager() returns null, the safe call skips the request and cb is never
        // invoked.
        KsAdSDK.getLoadManager()?.loadInterstitialAd(scene, object :
            KsLoadManager.InterstitialAdListener {
            override fun onError(code: Int, msg: String) {
                AdEventTracker.reportEvent(
                    AdManager.getContext(),
                    "ads_sdk_event",
                    "插屏_ks_code:${code}_msg:${msg}_${adInfo.adKey}_${adInfo.sid}"
                )
                listener?.onError(code, msg)
                cb.invoke(false)

            }

            override fun onInterstitialAdLoad(adList: MutableList<out KsInterstitialAd>?) {
                // A null or empty list is treated as a failure, reported with code -1 and an empty
                // message.
                if (adList.isNullOrEmpty()) {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "ads_sdk_event",
                        "插屏_ks_失败_${adInfo.adKey}"
                    )
                    listener?.onError(-1, "")
                    cb.invoke(false)
                } else {
                    videoPlayConfig =
                        KsVideoPlayConfig.Builder().videoSoundEnable(true).build()
                    // Only the first ad is kept, and any others in the list are ignored.
                    interstitialAd = adList[0]
                    // The wrapper exists only so that onAdClicked can forward clicks through it.
                    val adWrapper = KsInterstitialAdWrapper(adList[0], adInfo.adKey)
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "ads_sdk_event",
                        "插屏_ks_加载成功_${adInfo.adKey}"
                    )
                    // Not null here, because it was assigned from adList[0] two lines above.
                    interstitialAd!!.setAdInteractionListener(object :
                        KsInterstitialAd.AdInteractionListener {
                        override fun onAdClicked() {
                            // A click is reported to adInfo, then the listener, then the wrapper,
                            // in that order.
                            adInfo.reportCus()
                            listener?.onClick()
                            adWrapper.onClicked()
                        }

                        override fun onAdShow() {
                            // The show report for bidding is tied to the SDK's show callback, not
                            // to the call to show().
                            adInfo.reportSus()
                            listener?.onShow()
                        }

                        override fun onAdClosed() {
                            listener?.onClose()
                        }

                        // This callback and the video callbacks below are ignored, so only click,
                        // show and close reach the listener.
                        override fun onPageDismiss() {

                        }

                        override fun onVideoPlayError(code: Int, extra: Int) {

                        }

                        override fun onVideoPlayStart() {

                        }

                        override fun onVideoPlayEnd() {

                        }

                        override fun onSkippedAd() {

                        }

                    })

                    // Order is onLoaded, then onRenderSuccess, then cb(true). A listener set
                    // after loadAd() misses these two calls but still gets the later events.
                    listener?.onLoaded()
                    listener?.onRenderSuccess()
                    cb.invoke(true)
                }

            }

            // The request count is not used.
            override fun onRequestResult(adNumber: Int) {

            }
        })


    }

    override fun setListener(adListener: InterstitialAdListener) {
        this.listener = adListener
    }


    override fun show(activity: Activity) {
        // An invalid activity returns silently, without an error callback.
        if (ActivityUtils.isInvalid(activity)) return
        // The listener error with code -1 fires only when no ad is held.
        interstitialAd?.showInterstitialAd(activity, videoPlayConfig) ?: listener?.onError(-1, "加载失败")

    }

    /**
     * Does nothing, so the loaded ad stays held after destroy.
     */
    override fun destroy() {

    }

}
