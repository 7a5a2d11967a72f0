/*
 * Loads one express interstitial through the holder that adInfo creates and relays each SDK
 * callback in two directions: as a "bu_video_ads" event to AdEventTracker, and to the
 * InterstitialAdListener held here. loadAd must run first. It attaches the SDK listener, stores
 * the holder's ad in `ad` and starts the request. The caller's result callback is answered later
 * from the SDK callbacks, not when loadAd returns. isValid, show and destroy all act on that
 * stored ad, while exposure and click also reach adInfo's reportShow and reportClick.
 */
package com.pelrizo.support.ad.baidu.ads

import android.app.Activity
import android.content.Context
import com.baidu.mobads.sdk.api.ExpressInterstitialAd
import com.baidu.mobads.sdk.api.ExpressInterstitialListener
import com.pelrizo.support.ad.baidu.holder.BaiduInterstitialHolder
import com.pelrizo.support.ad.baidu.info.BaiduAdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.listener.InterstitialAdListener
import com.pelrizo.support.ad.base.loader.InterstitialAdWrapper

/**
 * Wraps the SDK's express interstitial behind InterstitialAdWrapper. Call setListener before show(), or show()
 * only reports an error.
 */
class BaiduInterstitialAd2(
    override val adInfo: BaiduAdInfo,
    override val context: Context
) : InterstitialAdWrapper<BaiduAdInfo, ExpressInterstitialAd> {

    /**
     * Assigned in loadAd before the request starts, so isValid turns true as soon as
     * holder.getAd() yields an ad, before the SDK has answered the load.
     */
    override var ad: ExpressInterstitialAd? = null
        private set
    /**
     * Read inside each SDK callback when it fires, so a listener set after loadAd still gets later
     * events; while null, events are only tracked.
     */
    private var listener: InterstitialAdListener? = null

    override fun loadAd(result: (Boolean) -> Unit) {
        AdEventTracker.reportEvent(
            AdManager.getContext(),
            "bu_video_ads",
            "开始请求百度插屏视频_${adInfo.adKey}"
        )
        val holder = adInfo.createAd(context)
        // Only a BaiduInterstitialHolder can be driven here. Any other holder from createAd ends
        // the load at once with result false and leaves ad null.
        if (holder is BaiduInterstitialHolder) {
            holder.setAdListener(object : ExpressInterstitialListener {
                override fun onADExposed() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "百度插屏视频广告已曝光_${adInfo.adKey}_${adInfo.getPosId()}"
                    )
                    adInfo.reportShow()
                    this@BaiduInterstitialAd2.listener?.onShow()
                }

                override fun onADExposureFailed() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "百度插屏视频广告曝光失败_${adInfo.adKey}_${adInfo.getPosId()}"
                    )
                }

                // Load and render success are both signalled from this one SDK callback, and only
                // then is the caller's result set to true.
                override fun onADLoaded() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "百度插屏视频广告数据加载成功_${adInfo.adKey}_${adInfo.getPosId()}"
                    )
                    this@BaiduInterstitialAd2.listener?.onLoaded()
                    this@BaiduInterstitialAd2.listener?.onRenderSuccess()
                    result.invoke(true)
                }

                // A failed cache of the video file reaches the listener; the caller already had
                // the load's result in onADLoaded.
                override fun onAdCacheFailed() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "百度插屏视频视频文件加载下载失败_${adInfo.adKey}_${adInfo.getPosId()}"
                    )
                    this@BaiduInterstitialAd2.listener?.onError(-1, "视频文件下载失败")
                    result.invoke(false)
                }

                override fun onAdCacheSuccess() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "百度插屏视频视频文件加载成功_${adInfo.adKey}_${adInfo.getPosId()}"
                    )
                }

                override fun onAdClick() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "百度插屏视频广告已点击_${adInfo.adKey}_${adInfo.getPosId()}"
                    )
                    adInfo.reportClick()
                    this@BaiduInterstitialAd2.listener?.onClick()
                }

                override fun onAdClose() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "百度插屏视频广告已关闭_${adInfo.adKey}_${adInfo.getPosId()}"
                    )
                    this@BaiduInterstitialAd2.listener?.onClose()
                }

                // The SDK code is forwarded unchanged and a null message becomes an empty string
                // before the result is answered false.
                override fun onAdFailed(code: Int, msg: String?) {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "百度插屏视频激励播放失败msg:$code${adInfo.adKey}_${adInfo.getPosId()}"
                    )
                    this@BaiduInterstitialAd2.listener?.onError(code, msg ?: "")
                    result.invoke(false)
                }

                override fun onLpClosed() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "百度插屏视频落地页关闭_${adInfo.adKey}_${adInfo.getPosId()}"
                    )
                }

                // No fill is handled exactly like onAdFailed: the code is forwarded, a null
                // message becomes "", and result is false.
                override fun onNoAd(code: Int, msg: String?) {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "百度插屏视频激励播放失败msg:$code${adInfo.adKey}_${adInfo.getPosId()}"
                    )
                    this@BaiduInterstitialAd2.listener?.onError(code, msg ?: "")
                    result.invoke(false)
                }
            })
            // Stored before load() so that an ad is already present if the SDK answers
            // synchronously and the result callback tries to use it.
            ad = holder.getAd()
            holder.load()
        } else {
            result.invoke(false)
        }
    }



    /**
     * Checks only that an ad object was obtained, not that onADLoaded has fired.
     */
    override fun isValid(): Boolean {
        return ad != null
    }

    override fun setListener(listener: InterstitialAdListener) {
        this.listener = listener
    }

    override fun show(activity: Activity) {
        if (ad != null && listener != null) {
            ad?.show()
        } else {
            listener?.onError(-1, "当前未请求广告")
        }
    }

    /**
     * Release is left to the SDK ad; nothing happens when loadAd never produced one.
     */
    override fun destroy() {
        ad?.destroy()
    }
}
