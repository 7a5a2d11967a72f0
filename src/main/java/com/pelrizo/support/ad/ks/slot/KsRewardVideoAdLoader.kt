/*
 * Loads one KsAdSDK rewarded video for a bidding slot and plays it on request. loadAd builds a
 * scene from the slot's sid and attaches reward-callback extras: a user id and the slot's sdkExt.
 * It keeps the first ad from onRewardVideoResult and attaches a listener that reports playback,
 * click, reward and close events to the AdEventCallback, logging each with AdEventTracker. isValid
 * requires a held ad that the SDK reports as enabled. Since the ad is never cleared, later loadAd
 * calls return true without a new request.
 */
package com.pelrizo.support.ad.ks.slot

import android.app.Activity
import android.content.Context
import com.kwad.sdk.api.KsAdSDK
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsRewardVideoAd
import com.kwad.sdk.api.KsScene
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.listener.AdEventCallback
import com.pelrizo.support.ad.base.loader.AdLoaderHolder
import com.pelrizo.support.ad.ks.bidding.KsBiddingAd
import com.pelrizo.support.ad.ks.wrapper.KsRewardVideoAdWrapper
import java.util.LinkedHashMap

class KsRewardVideoAdLoader(
    override val adInfo: KsBiddingAd,
    override val context: Context
) : AdLoaderHolder<KsBiddingAd, KsRewardVideoAd>, EcpmProvider {
    /**
     * Set only when a result list is non-empty, and nothing in this class clears it.
     */
    private var rewardVideoAd: KsRewardVideoAd? = null
    override val ad: KsRewardVideoAd? get() = rewardVideoAd

    /**
     * Events that arrive before setListener are dropped.
     */
    private var listener: AdEventCallback? = null

    override fun getEcpm(): Int? = ad?.ecpm

    override fun loadAd(cb: (Boolean) -> Unit) {
        // The short-circuit checks only that an ad is held, not isAdEnable, so a held ad that is
        // no longer enabled still yields true here.
        if (ad != null) {
            cb.invoke(true)
            return
        }
        AdEventTracker.reportEvent(
            AdManager.getContext(),
            "bu_video_ads",
            "开始请求快手_${adInfo.adKey}"
        )
        // The sid must parse as a Long, or toLong throws before the request.
        val scene = KsScene.Builder(adInfo.sid.toLong()).build()
        // The extras go on the scene before loadRewardVideoAd is called, so they are sent with the
        // request.
        LinkedHashMap<String, String>().let { extra ->
            // Fall back to "0" when no user id is available
            extra["thirdUserId"] =
                AdManager.getConfig().userIdProvider().isNullOrBlank().let {
                    // A blank id such as "  " also becomes "0". Otherwise the provider is called a
                    // second time and its result is cast to String.
                    if (it) "0" else
                        AdManager.getConfig().userIdProvider() as String
                }
            // A null sdkExt is sent as an empty value rather than left out.
            extra["extraData"] = adInfo.sdkExt ?: ""
            scene.rewardCallbackExtraData = extra
        }


        // A null load manager skips the request entirely, and cb is never called.
        KsAdSDK.getLoadManager()?.loadRewardVideoAd(scene, object :
            KsLoadManager.RewardVideoAdListener {
            override fun onError(code: Int, msg: String) {
                AdEventTracker.reportEvent(
                    AdManager.getContext(),
                    "bu_video_ads",
                    "快手返回失败code:${code}_msg:${msg}_${adInfo.adKey}_${adInfo.sid}"
                )
                listener?.onError(code, msg)
                cb.invoke(false)
            }

            // Results are handled only in onRewardVideoResult, and this callback is ignored.
            override fun onRewardVideoAdLoad(adList: MutableList<out KsRewardVideoAd>?) {

            }

            override fun onRewardVideoResult(adList: MutableList<KsRewardVideoAd>?) {

                // An empty or null list fails with code -1 and, unlike success, logs no tracking
                // event.
                if (adList.isNullOrEmpty()) {
                    listener?.onError(-1, "")
                    cb.invoke(false)
                } else {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "快手返回成功_${adInfo.adKey}"
                    )
                    // Only the first ad is stored, and the rest are discarded.
                    rewardVideoAd = adList[0]
                    val adWrapper = KsRewardVideoAdWrapper(adList[0], adInfo.adKey)


                    adList[0].setRewardAdInteractionListener(object :
                        KsRewardVideoAd.RewardAdInteractionListener {
                        override fun onPageDismiss() {
                            AdEventTracker.reportEvent(
                                AdManager.getContext(),
                                "bu_video_ads",
                                "快手点击关闭_${adInfo.adKey}"
                            )
                            // The close is reported on page dismiss and passes adInfo so the
                            // listener knows which slot closed.
                            listener?.onClose(adInfo)
                        }

                        override fun onVideoPlayError(code: Int, extra: Int) {
                            AdEventTracker.reportEvent(
                                AdManager.getContext(),
                                "bu_video_ads",
                                "快手播放失败_code:${code}_msg:${extra}_${adInfo.adKey}_${adInfo.sid}"
                            )
                            listener?.onError(code, extra.toString())
                            // cb already received true after the load, so a playback error calls
                            // it a second time, now with false.
                            cb.invoke(false)
                        }

                        override fun onVideoSkipToEnd(playDuration: Long) {
                            AdEventTracker.reportEvent(
                                AdManager.getContext(),
                                "bu_video_ads",
                                "快手激励跳过_${adInfo.adKey}"
                            )
                            listener?.onSkippedVideo()
                        }

                        override fun onVideoPlayStart() {
                            AdEventTracker.reportEvent(
                                AdManager.getContext(),
                                "bu_video_ads",
                                "快手开始播放_${adInfo.adKey}"
                            )
                            // The bidding show report fires when playback starts, together with
                            // the listener's onShow.
                            adInfo.reportSus()
                            listener?.onShow()

                        }


                        override fun onAdClicked() {
                            AdEventTracker.reportEvent(
                                AdManager.getContext(),
                                "bu_video_ads",
                                "快手视频内容点击_${adInfo.adKey}"
                            )
                            // A click is reported to adInfo, then forwarded as onVideoBarClick,
                            // then to the wrapper.
                            adInfo.reportCus()
                            listener?.onVideoBarClick()
                            adWrapper.onClicked()
                        }

                        override fun onRewardVerify() {
                            AdEventTracker.reportEvent(
                                AdManager.getContext(),
                                "bu_video_ads",
                                "快手激励播放完成_${adInfo.adKey}"
                            )
                            // Only this no-argument overload signals onSuccess; the map overload
                            // below does nothing.
                            listener?.onSuccess()
                        }

                        override fun onVideoPlayEnd() {
                            AdEventTracker.reportEvent(
                                AdManager.getContext(),
                                "bu_video_ads",
                                "快手播放成功_${adInfo.adKey}"
                            )
                            listener?.onVideoComplete()
                        }


                        // The step, map and extra reward callbacks are not forwarded to the
                        // listener.
                        override fun onRewardStepVerify(taskType: Int, currentTaskStatus: Int) {
                        }

                        public override fun onRewardVerify(data: Map<String, Any>?) {

                        }

                        override fun onExtraRewardVerify(extraRewardType: Int) {

                        }

                    })
                    // onLoaded runs before cb(true), so a listener set before loadAd sees the load
                    // first.
                    listener?.onLoaded(adInfo)
                    cb.invoke(true)
                }
            }
        })

    }

    /**
     * Does nothing, so the held ad survives destroy and isValid can still return true.
     */
    override fun destroy() {

    }


    override fun setListener(adListener: AdEventCallback) {
        this.listener = adListener
    }


    override fun isValid(): Boolean {
        // Both conditions are needed: true only when an ad is held and the SDK reports isAdEnable.
        return ad != null && ad?.isAdEnable == true
    }

    override fun show(activity: Activity) {
        // Plays with a null config and, unlike the interstitial loader, does not check the
        // activity first. When no ad is held, the listener gets error -1.
        rewardVideoAd?.showRewardVideoAd(activity, null) ?: listener?.onError(
            -1,
            ""
        )

    }

}
