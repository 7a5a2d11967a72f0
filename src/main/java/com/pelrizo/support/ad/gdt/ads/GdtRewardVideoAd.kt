/*
 * Wraps a GDT rewarded video ad behind AdLoaderHolder. loadAd creates the SDK object through
 * GdtSdk, attaches server-side verification options with the ad's custom data and a user id,
 * starts loading, and then stores the instance in ad. An anonymous SDK listener forwards each SDK
 * callback as an AdEventTracker event and, for most of them, a call on the AdEventCallback. It
 * settles the loadAd result with true as soon as ad data loads and false on error. show checks the
 * stored ad's shown and valid state before playing, and a reward copies the request id and trans
 * id into adInfo.
 */
package com.pelrizo.support.ad.gdt.ads

import android.app.Activity
import android.content.Context
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.listener.AdEventCallback
import com.pelrizo.support.ad.base.loader.AdLoaderHolder
import com.pelrizo.support.ad.gdt.GdtSdk
import com.pelrizo.support.ad.gdt.info.GdtAdInfo
import com.pelrizo.support.ad.gdt.report.RewardClickReporter

class GdtRewardVideoAd constructor(override val adInfo: GdtAdInfo, override val context: Context) :
    AdLoaderHolder<GdtAdInfo, RewardVideoAD> {
    /**
     * Written at the end of loadAd; callbacks such as onReward and onADClick read it to get extra
     * info and to build the click report.
     */
    override var ad: RewardVideoAD? = null
        private set
    /**
     * show reports every outcome through this field, so it needs to be set before show.
     */
    private var listener: AdEventCallback? = null

    override fun setListener(listener: AdEventCallback) {
        this.listener = listener
    }

    /**
     * False before loadAd() has run, because the ad field is null until then.
     */
    override fun isValid(): Boolean {
        return ad?.isValid == true
    }


    override fun show(activity: Activity) {
        // Both a stored ad and a listener are needed to reach showAD; otherwise the not-requested
        // error goes to the listener, if one is set.
        val rewardAd = ad
        if (rewardAd != null) {
            val current = listener
            if (current != null) {
                // Shown state is checked before validity, so an ad that was shown and has since
                // expired reports the already-shown error, not the expired one.
                if (rewardAd.hasShown()) {
                    current.onError(-1,"此条广告已经展示过，请再次请求广告后进行广告展示！")
                } else if (rewardAd.isValid) {
                    rewardAd.showAD(activity)
                } else {
                    current.onError(-1,"激励视频广告已过期，请再次请求广告后进行广告展示！")
                }
                return
            }
        }
        listener?.onError(-1,"当前未请求广告")
    }

    override fun destroy() {}
    override fun loadAd(result: (isSuccess: Boolean) -> Unit) {
        AdEventTracker.reportEvent(
            AdManager.getContext(),
            "bu_video_ads",
            "开始请求广点通_${adInfo.adKey}"
        )
        val rewardVideoAD = GdtSdk.createRewardVideo(
            context,
            adInfo.posId(),
            object : RewardVideoADListener {
                override fun onADLoad() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "广点通广告数据加载成功_${adInfo.adKey}"
                    )
                    // Success is settled when ad data loads, before the video file is cached,
                    // unlike the interstitial wrapper, which waits for rendering.
                    listener?.onLoaded(adInfo)
                    result.invoke(true)
                }

                override fun onVideoCached() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "广点通视频文件加载成功_${adInfo.adKey}"
                    )
                }

                override fun onADShow() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "广点通视频渲染成功_${adInfo.adKey}"
                    )
                    listener?.onShow()
                }

                override fun onADExpose() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "广点通广告已曝光_${adInfo.adKey}"
                    )
                    // Exposure only marks adInfo; the listener learns of the display through
                    // onShow instead.
                    adInfo.markExposed()
                }

                override fun onReward(p0: MutableMap<String, Any?>?) {
                    // The request id comes from the ad's extraInfo map and the trans id from the
                    // reward map; a null map or a missing key stores null, and any other value is
                    // turned into a string.
                    adInfo.setRequestId(ad?.extraInfo?.get("request_id")?.toString())
                    adInfo.setTransId(p0?.get("transId")?.toString())
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "广点通播放达到激励条件_${adInfo.adKey}"
                    )
                    // Both ids are stored first, so they are already in adInfo when onSuccess
                    // runs.
                    listener?.onSuccess()
                }

                override fun onADClick() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "广点通广告已点击_${adInfo.adKey}"
                    )
                    adInfo.markClicked()
                    // The listener hears about the click before the click reporter runs with the
                    // stored ad.
                    listener?.onVideoBarClick()
                    RewardClickReporter(ad, adInfo.adKey).report()
                }

                override fun onVideoComplete() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "广点通视频播放结束_${adInfo.adKey}"
                    )
                    listener?.onVideoComplete()
                }

                override fun onADClose() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "广点通广告已关闭_${adInfo.adKey}"
                    )
                    listener?.onClose(adInfo)
                }

                override fun onError(p0: com.qq.e.comm.util.AdError?) {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        ("广点通激励播放失败code:${p0?.errorCode}_msg:${p0?.errorMsg}_${adInfo.adKey}_${adInfo.posId()}")
                    )
                    // A null error or null fields fall back to -1 and an empty message. Any
                    // onError invokes result(false), even after onADLoad has already invoked
                    // result(true).
                    listener?.onError(p0?.errorCode?:-1, p0?.errorMsg?:"")
                    result.invoke(false)
                }
            },
            true,
            tk = adInfo.adParams()?.tk
        )

        // Verification options are applied before loadAD starts the request.
        rewardVideoAD.let {
            val builder = ServerSideVerificationOptions.Builder()
            // The custom data attached to the server-side verification comes from adInfo.
            builder.setCustomData(adInfo.customData())
            // Falls back to "0" when no user id is available
            builder.setUserId(if (AdManager.getConfig().userIdProvider().isNullOrBlank()) "0" else AdManager.getConfig().userIdProvider())
            val options: ServerSideVerificationOptions = builder.build()
            it.setServerSideVerificationOptions(options)

            it.loadAD()
        }
        // Assigned only after loadAD is called. Until then ad is null and isValid() returns
        // false.
        ad = rewardVideoAD
    }
}
