/*
 * Loads one Kuaishou full-screen video ad for a bidding slot and passes its load and playback
 * events to an optional InterstitialAdListener and to event reporting. loadAd answers true at once
 * when an ad is already held. Otherwise it builds a scene from the slot's sid and sends a request
 * through the SDK load manager, whose callback stores the first ad returned. That ad gets an
 * InteractionListener that shares the holder, a tracker and the same result callback, so playback
 * events reach whatever listener the field holds when each event fires.
 */
package com.pelrizo.support.ad.ks.slot

import android.content.Context
import com.kwad.sdk.api.KsAdSDK
import com.kwad.sdk.api.KsFullScreenVideoAd
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsScene
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.listener.InterstitialAdListener
import com.pelrizo.support.ad.base.loader.AdWrapper
import com.pelrizo.support.ad.ks.bidding.KsBiddingAd
import com.pelrizo.support.ad.ks.tracker.KsFullScreenAdTracker

class FullScreenVideoAdHolder(
    override val adInfo: KsBiddingAd,
    override val context: Context
) : AdWrapper<KsBiddingAd, KsFullScreenVideoAd>, EcpmProvider {
    /**
     * Assigned only in the load callback, so it stays null until a non-empty load arrives and is
     * never cleared afterwards.
     */
    override var ad: KsFullScreenVideoAd? = null
        private set
    private var listener: InterstitialAdListener? = null

    fun setListener(listener: InterstitialAdListener) {
        this.listener = listener
    }

    /**
     * Null before a successful load; after that, each call reads the eCPM from the SDK ad.
     */
    override fun getEcpm(): Int? {
        return this.ad?.getECPM()
    }

    override fun loadAd(result: (Boolean) -> Unit) {
        if (this.ad != null) {
            this.ad?.getECPM()
            result(true)
            return
        }

        AdEventTracker.reportEvent(
            AdManager.getContext(),
            "bu_video_ads",
            "开始快手全屏_" + this.adInfo.adKey,
        )

        val scene =
            KsScene.Builder(this.adInfo.sid.toLong())
                .build()
        // When the SDK returns no load manager, the ?. skips the request entirely and result is
        // never invoked.
        KsAdSDK.getLoadManager()
            ?.loadFullScreenVideoAd(
                scene,
                object : KsLoadManager.FullScreenVideoAdListener {
                    override fun onError(
                        code: Int,
                        msg: String?,
                    ) {
                        // The listener gets an empty string for a null msg, while the report below
                        // concatenates msg directly and so reads "null".
                        listener?.onError(code, msg ?: "")
                        AdEventTracker.reportEvent(
                            AdManager.getContext(),
                            "bu_video_ads",
                            "快手全屏视频返回失败code:" + code + "_msg:" + msg + "_" + adInfo.adKey,
                        )
                        result(false)
                    }

                    override fun onFullScreenVideoAdLoad(ads: MutableList<KsFullScreenVideoAd>?) {
                        // True only when the list is non-null and non-empty; a null list makes
                        // this null == false, which is false, so it falls to the else branch.
                        if (ads?.isEmpty() == false) {
                            // Only the first ad is kept; any further ads in the list are ignored.
                            ad = ads[0]
                            AdEventTracker.reportEvent(
                                AdManager.getContext(),
                                "bu_video_ads",
                                "快手全屏返回成功_" + adInfo.adKey,
                            )
                            val tracker =
                                KsFullScreenAdTracker(ads[0], adInfo.adKey)
                            // The interaction listener also gets result; a playback error after a
                            // successful load no longer changes the answer.
                            ads[0].setFullScreenVideoAdInteractionListener(
                                InteractionListener(this@FullScreenVideoAdHolder, tracker, result),
                            )
                            // The listener is told loaded, then rendered, before the caller's
                            // result fires.
                            listener?.onLoaded()
                            listener?.onRenderSuccess()
                            result(true)
                        } else {
                            listener?.onError(-1, "返回为空")
                            AdEventTracker.reportEvent(
                                AdManager.getContext(),
                                "bu_video_ads",
                                "快手_全屏视频_返回为空_" + adInfo.adKey,
                            )
                            result(false)
                        }
                    }

                    override fun onFullScreenVideoResult(ads: MutableList<KsFullScreenVideoAd>?) {
                        // 不处理
                    }
                },
            )
    }



    /**
     * This is a nested class, not an inner one, so it reaches the holder's private listener
     * through the explicit holder reference. Each event reads that field when it fires.
     */
    class InteractionListener(
        private val holder: FullScreenVideoAdHolder,
        private val tracker: KsFullScreenAdTracker,
        private val result: (Boolean) -> Unit,
    ) : KsFullScreenVideoAd.FullScreenVideoAdInteractionListener {
        /**
         * A click is reported to event tracking, then the holder's listener, then the bidding ad,
         * then the per-ad tracker.
         */
        override fun onAdClicked() {
            AdEventTracker.reportEvent(
                AdManager.getContext(),
                "bu_video_ads",
                "快手_全屏视频_点击_" + holder.adInfo.adKey,
            )
            holder.listener?.onClick()
            holder.adInfo.reportCus()
            tracker.reportClick()
        }

        override fun onPageDismiss() {
            AdEventTracker.reportEvent(
                AdManager.getContext(),
                "bu_video_ads",
                "快手_全屏视频_关闭_" + holder.adInfo.adKey,
            )
            holder.listener?.onClose()
        }

        /**
         * Skip and play-end go only to the ads_video_event stream; no listener method is called
         * for them.
         */
        override fun onSkippedVideo() {
            AdEventTracker.reportEvent(
                AdManager.getContext(),
                "ads_video_event",
                "快手_全屏视频_跳过_" + holder.adInfo.adKey,
            )
        }

        override fun onVideoPlayEnd() {
            AdEventTracker.reportEvent(
                AdManager.getContext(),
                "ads_video_event",
                "快手_全屏视频_播放完成_" + holder.adInfo.adKey,
            )
        }

        override fun onVideoPlayError(
            code: Int,
            extra: Int,
        ) {
            AdEventTracker.reportEvent(
                AdManager.getContext(),
                "bu_video_ads",
                "快手全屏视频播放失败code1:" + code + "_code2:" + extra,
            )
            holder.listener?.onError(code, extra.toString())
            // This calls the load's result callback a second time, now with false, after the load
            // already passed true to it.
            result(false)
        }

        /**
         * Exposure is counted when playback starts: reported to ads_video_event, to the listener's
         * onShow and through the bidding ad.
         */
        override fun onVideoPlayStart() {
            AdEventTracker.reportEvent(
                AdManager.getContext(),
                "ads_video_event",
                "快手_全屏视频_曝光_" + holder.adInfo.adKey,
            )
            holder.listener?.onShow()
            holder.adInfo.reportSus()
        }
    }
}
