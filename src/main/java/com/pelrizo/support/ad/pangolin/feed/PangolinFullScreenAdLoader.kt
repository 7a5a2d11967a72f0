/*
 * Loads a full-screen video ad by posting the request to AdDispatcher and builds its AdSlot from
 * adInfo. It answers through the result lambda once the SDK calls onError or
 * onFullScreenVideoAdLoad. A successful load stores the ad and attaches download and interaction
 * listeners. Those listeners relay show, click and close events to the listener, to adInfo's
 * reporters and to AdEventTracker. show() depends on an earlier successful loadAd: with nothing
 * loaded it reports error -1 to the listener instead.
 */
package com.pelrizo.support.ad.pangolin.feed

import android.app.Activity
import android.content.Context
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.dispatch.AdDispatcher
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.listener.InterstitialAdListener
import com.pelrizo.support.ad.base.loader.InterstitialAdWrapper
import com.pelrizo.support.ad.base.wrapper.AdCallback
import com.pelrizo.support.ad.pangolin.holder.FullScreenAdHolder
import com.pelrizo.support.ad.pangolin.info.PangolinAdInfo
import com.pelrizo.support.utils.utils.ActivityUtils
import com.pelrizo.support.utils.utils.DeviceUtils

/**
 * Loads a full-screen video ad for adInfo and keeps the most recent one in loadedAd. SDK callbacks
 * are forwarded to the InterstitialAdListener set through setListener and to AdEventTracker.
 */
class PangolinFullScreenAdLoader(
    override val adInfo: PangolinAdInfo,
    override val context: Context
) : InterstitialAdWrapper<PangolinAdInfo, TTFullScreenVideoAd> {

    /**
     * Each SDK callback reads this field when it fires rather than capturing it at load time. A
     * listener set after loadAd but before the SDK answers still gets the events, and while it is
     * null the events are dropped.
     */
    private var listener : InterstitialAdListener? = null

    override fun bindCallback(callback: AdCallback) {
        super.bindCallback(callback)
    }

    override fun setListener(listener: InterstitialAdListener) {
        this.listener = listener
    }

    /**
     * Only onFullScreenVideoAdLoad assigns this field, and neither onError nor destroy clears it.
     * After a failed reload, show() still plays the ad from the earlier successful load.
     */
    private var loadedAd: TTFullScreenVideoAd? = null

    override val ad: TTFullScreenVideoAd?
        get() = loadedAd

    override fun destroy() {
    }

    /**
     * result is invoked false from onError or true at the end of onFullScreenVideoAdLoad,
     * whichever the SDK calls. The two cached callbacks never invoke it.
     */
    override fun loadAd(result: (Boolean) -> Unit) {
        AdDispatcher.post {
            val w = DeviceUtils.getScreenWidth(context)
            val h = DeviceUtils.getScreenHeight(context)
            // The start event carries adInfo.adKey, so requests for different placements can be
            // told apart in the tracker.
            AdEventTracker.reportEvent(
                AdManager.getContext(),
                "bu_video_ads",
                "开始头条插屏_${adInfo.adKey}"
            )

            // The slot takes its code ID from adInfo.sid and forwards adInfo.mediaExtra. The
            // express size is fixed at 500 by 500 whatever the screen size.
            val adSlot: AdSlot = AdSlot.Builder()
                .setCodeId(adInfo.sid)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(500f, 500f)
                .setUserID("")
                .setMediaExtra(adInfo.mediaExtra)
                .setOrientation(TTAdConstant.VERTICAL)
                .build()

            TTAdSdk.getAdManager().createAdNative(context)
                .loadFullScreenVideoAd(adSlot, object : TTAdNative.FullScreenVideoAdListener {

                    override fun onError(p0: Int, p1: String?) {
                        // The listener gets the SDK's raw code, and a null message becomes "" so
                        // it always receives non-null text. The tracker event also records adKey
                        // and sid.
                        listener?.onError(p0, p1 ?: "")
                        AdEventTracker.reportEvent(
                            AdManager.getContext(),
                            "bu_video_ads",
                            "头条插屏视频返回失败code:$p0" + "msg:${p1 ?: ""}_${adInfo.adKey}_${adInfo.sid}",
                        )
                        result.invoke(false)
                    }

                    override fun onFullScreenVideoAdLoad(p0: TTFullScreenVideoAd) {
                        // The ad is stored before anything else, so ad and show()
                        // can see it while the callbacks below still run. A later successful load
                        // replaces it.
                        loadedAd = p0
                        // The download listener and the click handler share this one holder, so
                        // both act on the same state for this ad and adKey.
                        val fullHolder = FullScreenAdHolder(p0, adInfo.adKey)
                        AdEventTracker.reportEvent(
                            AdManager.getContext(),
                            "bu_video_ads",
                            "头条插屏返回成功_${adInfo.adKey}"
                        )
                        // The download listener is attached before onLoaded and result(true), so
                        // it is already in place by the time a caller can show the ad.
                        p0.setDownloadListener(FullScreenDownloadListener(fullHolder))
                        p0.setFullScreenVideoAdInteractionListener(object :
                            TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
                            override fun onAdShow() {
                                AdEventTracker.reportEvent(
                                    AdManager.getContext(),
                                    "ads_video_event",
                                    "头条_插屏视频_曝光_${adInfo.adKey}"
                                )
                                listener?.onShow()
                                adInfo.reportShow()
                            }

                            override fun onAdVideoBarClick() {
                                AdEventTracker.reportEvent(
                                    AdManager.getContext(),
                                    "ads_video_event",
                                    "头条_插屏视频_点击_${adInfo.adKey}"
                                )
                                listener?.onClick()
                                adInfo.reportClick()
                                // A click goes to the tracker, the listener, adInfo and the
                                // holder, in that order.
                                fullHolder.onAdClicked()
                            }

                            override fun onAdClose() {
                                AdEventTracker.reportEvent(
                                    AdManager.getContext(),
                                    "ads_video_event",
                                    "头条_插屏视频_关闭_${adInfo.adKey}"
                                )
                                // Closing only notifies. loadedAd keeps the same ad object, so a
                                // later show() reuses it.
                                listener?.onClose()
                            }

                            // Completion and skip are only tracked, and the listener is not told
                            // about either.
                            override fun onVideoComplete() {
                                AdEventTracker.reportEvent(
                                    AdManager.getContext(),
                                    "ads_video_event",
                                    "头条_插屏视频_播放完成_${adInfo.adKey}"
                                )
                            }

                            override fun onSkippedVideo() {
                                AdEventTracker.reportEvent(
                                    AdManager.getContext(),
                                    "ads_video_event",
                                    "头条_插屏视频_跳过_${adInfo.adKey}"
                                )
                            }
                        })

                        // onLoaded and onRenderSuccess fire back to back because there is no
                        // separate render step. result(true) comes last, so whoever reacts to it
                        // finds the listener already notified.
                        listener?.onLoaded()
                        listener?.onRenderSuccess()
                        result.invoke(true)
                    }

                    override fun onFullScreenVideoCached() {
                    }

                    override fun onFullScreenVideoCached(p0: TTFullScreenVideoAd?) {
                    }
                })
        }

    }

    override fun show(activity: Activity) {
        if (ActivityUtils.isInvalid(activity)) return
        // showFullScreenVideoAd returns Unit, so the elvis branch runs only when loadedAd is null.
        // An invalid activity returns earlier, without any listener callback.
        loadedAd?.showFullScreenVideoAd(activity) ?: run {
            listener?.onError(-1, "")
        }
    }

    override fun isValid(): Boolean = super.isValid()

}
