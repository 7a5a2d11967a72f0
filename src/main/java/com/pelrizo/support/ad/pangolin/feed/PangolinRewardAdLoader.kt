/*
 * Loads a rewarded video ad through a slot that also carries a mediation slot, posting the request
 * to AdDispatcher and answering through the result lambda. A non-null load replaces loadedAd and
 * wires interaction and download listeners. These relay show, click, close, completion, reward,
 * skip and playback errors to the AdEventCallback, to adInfo and to AdEventTracker. show() plays
 * only when loadedAd exists and its mediation manager reports ready; otherwise it tracks an event
 * and reports error -1. destroy() releases the current ad's mediation manager but leaves loadedAd
 * set.
 */
package com.pelrizo.support.ad.pangolin.feed

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.dispatch.AdDispatcher
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.listener.AdEventCallback
import com.pelrizo.support.ad.base.loader.AdLoaderHolder
import com.pelrizo.support.ad.base.wrapper.AdCallback
import com.pelrizo.support.ad.pangolin.holder.RewardAdHolder
import com.pelrizo.support.ad.pangolin.info.PangolinAdInfo
import com.pelrizo.support.utils.utils.ActivityUtils
import com.pelrizo.support.utils.utils.DeviceUtils

class PangolinRewardAdLoader(
    override val adInfo: PangolinAdInfo,
    override val context: Context
) : AdLoaderHolder<PangolinAdInfo, TTRewardVideoAd> {

    /**
     * Each callback reads this field when it fires, so a listener set between loadAd and the SDK's
     * answer still receives events. While it is null the events are only tracked.
     */
    private var listener : AdEventCallback? = null
    /**
     * Only onRewardVideoAdLoad assigns this field. onError leaves an earlier ad in place, so
     * show() can still play it after a failed reload.
     */
    private var loadedAd: TTRewardVideoAd? = null

    override val ad: TTRewardVideoAd?
        get() = loadedAd

    override fun bindCallback(callback: AdCallback) {
        super.bindCallback(callback)
    }

    override fun setListener(listener: AdEventCallback) {
        this.listener = listener
    }

    override fun destroy() {
        // Only the mediation manager of the current ad is destroyed (an earlier one was at the next
        // load). The safe call makes this a no-op when nothing has loaded.
        loadedAd?.mediationManager?.destroy()
    }

    /**
     * result is invoked false from onError or from a null load, and true only after a non-null ad
     * has its listeners attached. The cached callbacks never invoke it.
     */
    override fun loadAd(result: (Boolean) -> Unit) {
        AdDispatcher.post {
            val w = DeviceUtils.getScreenWidth(context)
            val h = DeviceUtils.getScreenHeight(context)
            AdEventTracker.reportEvent(
                AdManager.getContext(),
                "bu_video_ads",
                "开始请求头条_${adInfo.adKey}"
            )
            // The user ID comes from the configured provider, falling back to "0" when it returns
            // null. The image size is the screen size measured above. mediaExtra goes into the
            // slot directly and also into the mediation slot under the "pangle" key.
            val adSlot = AdSlot.Builder().setCodeId(adInfo.sid)
                .setUserID(AdManager.getConfig().userIdProvider() ?: "0")
                .setOrientation(TTAdConstant.VERTICAL)
                .setImageAcceptedSize(w, h)
                .setMediaExtra(adInfo.mediaExtra)
                .setMediationAdSlot(MediationAdSlot.Builder().setExtraObject("pangle", adInfo.mediaExtra).build())
                .build()
            TTAdSdk.getAdManager().createAdNative(context).loadRewardVideoAd(
                adSlot,
                object : TTAdNative.RewardVideoAdListener {

                    override fun onError(p0: Int, p1: String?) {
                        AdEventTracker.reportEvent(
                            AdManager.getContext(),
                            "bu_video_ads",
                            "头条返回失败code:${p0}_msg:${p1}_${adInfo.adKey}_${adInfo.sid}",
                        )
                        // The listener gets "" for a null message. The tracker string above embeds
                        // p1 through a Kotlin template, so a null message appears there as the
                        // text null.
                        listener?.onError(p0, p1 ?:"")
                        result.invoke(false)
                    }

                    override fun onRewardVideoAdLoad(p0: TTRewardVideoAd?) {
                        // This is assigned even when the SDK delivers null, which clears any ad
                        // from an earlier load, whose mediation manager is destroyed first. The
                        // null branch then reports -1 and returns false.
                        if (loadedAd !== p0) loadedAd?.mediationManager?.destroy()
                        loadedAd = p0
                        p0?.apply {

                            // interactionType is read from the loaded ad, the receiver of apply,
                            // and becomes part of the event label.
                            AdEventTracker.reportEvent(
                                AdManager.getContext(),
                                "ads_video_event",
                                "头条_激励视频_${interactionType}_${adInfo.adKey}"
                            )
                            AdEventTracker.reportEvent(
                                AdManager.getContext(),
                                "bu_video_ads",
                                "头条返回成功_${adInfo.adKey}"
                            )
                            // Inside apply, loadedAd equals p0 because of the assignment above.
                            // The click handler and the download listener share this holder.
                            val rewardHolder = RewardAdHolder(loadedAd, adInfo.adKey)
                            setRewardAdInteractionListener(object :
                                TTRewardVideoAd.RewardAdInteractionListener{
                                    // This callback does nothing, so the reward is handled only in
                                    // onRewardArrived below.
                                    @Deprecated("Deprecated in Java")
                                override fun onRewardVerify(
                                    p0: Boolean,
                                    p1: Int,
                                    p2: String?,
                                    p3: Int,
                                    p4: String?
                                ) {
                                }

                                override fun onAdShow() {
                                    AdEventTracker.reportEvent(
                                        AdManager.getContext(),
                                        "bu_video_ads",
                                        "头条完成上报曝光_${adInfo.adKey}"
                                    )
                                    // adInfo.reportShow runs before listener.onShow, the reverse
                                    // of the order in the full-screen loader.
                                    adInfo.reportShow()
                                    listener?.onShow()
                                }

                                override fun onAdVideoBarClick() {
                                    AdEventTracker.reportEvent(
                                        AdManager.getContext(),
                                        "bu_video_ads",
                                        "头条视频内容点击_${adInfo.adKey}"
                                    )

                                    adInfo.reportClick()
                                    listener?.onVideoBarClick()
                                    rewardHolder.onAdClicked()
                                }

                                override fun onAdClose() {
                                    AdEventTracker.reportEvent(
                                        AdManager.getContext(),
                                        "bu_video_ads",
                                        "头条点击关闭_${adInfo.adKey}"
                                    )
                                    // onClose passes adInfo so that a listener shared by several
                                    // loaders can tell which one closed. loadedAd is kept.
                                    listener?.onClose(adInfo)

                                }

                                override fun onVideoComplete() {
                                    AdEventTracker.reportEvent(
                                        AdManager.getContext(),
                                        "bu_video_ads",
                                        "头条播放成功_${adInfo.adKey}"
                                    )
                                    listener?.onVideoComplete()
                                }

                                override fun onVideoError() {
                                    AdEventTracker.reportEvent(
                                        AdManager.getContext(),
                                        "bu_video_ads",
                                        "头条播放失败_${adInfo.adKey}_${adInfo.sid}"
                                    )
                                    // A playback error uses code -1, the same code as a null load
                                    // and a failed show(). Only the message "onVideoError" tells
                                    // them apart.
                                    listener?.onError(-1, "onVideoError")
                                }

                                override fun onRewardArrived(
                                    p0: Boolean,
                                    p1: Int,
                                    bundle: Bundle?
                                ) {
                                    // Only a true first argument counts as an earned reward and
                                    // triggers listener.onSuccess; false is only tracked. The
                                    // reward type and the bundle are not read.
                                    if (p0) {
                                        listener?.onSuccess()
                                        AdEventTracker.reportEvent(
                                            AdManager.getContext(),
                                            "bu_video_ads",
                                            "头条激励播放完成_${adInfo.adKey}"
                                        )

                                    } else {
                                        AdEventTracker.reportEvent(
                                            AdManager.getContext(),
                                            "bu_video_ads",
                                            "头条激励播放未完成_${adInfo.adKey}"
                                        )
                                    }

                                }

                                override fun onSkippedVideo() {
                                    // On a skip the listener is notified before the tracker,
                                    // unlike most other callbacks here.
                                    listener?.onSkippedVideo()
                                    AdEventTracker.reportEvent(
                                        AdManager.getContext(),
                                        "bu_video_ads",
                                        "头条激励跳过_${adInfo.adKey}"
                                    )
                                }
                            })
                            // The download listener is attached after the interaction listener and
                            // before onLoaded, so both are in place when the caller learns the ad
                            // is ready.
                            setDownloadListener(RewardDownloadListener(rewardHolder))
                            // onLoaded receives adInfo, and no render callback follows, unlike the
                            // full-screen loader.
                            listener?.onLoaded(adInfo)
                            result.invoke(true)
                        } ?: run {
                            // This branch runs only when the SDK delivered null. loadedAd has
                            // already been set to null above, so show() will fail until a later
                            // load succeeds.
                            listener?.onError(-1, "")
                            result.invoke(false)
                        }

                    }

                    override fun onRewardVideoCached() {
                    }

                    override fun onRewardVideoCached(p0: TTRewardVideoAd?) {
                    }
                })
        }

    }

    override fun show(activity: Activity) {
        if (ActivityUtils.isInvalid(activity)) return
        // show() plays the ad only when it is loaded and its mediation manager is ready. A null ad
        // or a not-ready manager falls through to the tracker event and error -1 below, while an
        // invalid activity returns with no callback at all.
        loadedAd?.let {
            // Only show once the mediation layer reports the ad as ready
            if (it.mediationManager.isReady) {
                it.showRewardVideoAd(activity)
                return
            }
        }
        AdEventTracker.reportEvent(
            AdManager.getContext(),
            "bu_video_ads",
            "头条播放异常_${adInfo.adKey}",
        )
        listener?.onError(-1, "播放异常")
    }

    override fun isValid(): Boolean = super.isValid()

}
