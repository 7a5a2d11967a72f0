/*
 * Loads and shows a Baidu express interstitial ad and forwards its lifecycle to an
 * AdEventCallback. loadAd gets a holder from adInfo, attaches an SDK listener, stores the holder's
 * ad and calls load. The SDK callbacks log analytics events, report shows and clicks to adInfo,
 * answer the load result and pass events on to whatever listener setListener stored. A local flag
 * records exposure so that closing reports success only for an ad that was shown. show, isValid
 * and destroy all act on the stored ad.
 */
package com.pelrizo.support.ad.baidu.ads

import android.app.Activity
import android.content.Context
import com.baidu.mobads.sdk.api.ExpressInterstitialAd
import com.baidu.mobads.sdk.api.ExpressInterstitialListener
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.listener.AdEventCallback
import com.pelrizo.support.ad.base.loader.AdLoaderHolder
import com.pelrizo.support.ad.baidu.info.BaiduAdInfo
import com.pelrizo.support.ad.baidu.holder.BaiduInterstitialHolder

internal class BaiduInterstitialAd(
    override val adInfo: BaiduAdInfo,
    override val context: Context
) : AdLoaderHolder<BaiduAdInfo, ExpressInterstitialAd>{

    /**
     * result gets false when the loader is not a BaiduInterstitialHolder. Otherwise the SDK
     * callbacks decide it, once: true on data load, false on ad failure or no fill.
     */
    override fun loadAd(result: (Boolean) -> Unit) {
        AdEventTracker.reportEvent(AdManager.getContext(),"bu_video_ads","开始请求百度插屏视频_${adInfo.adKey}")
        val adHandler=adInfo.createAd(context)
        (adHandler as? BaiduInterstitialHolder)?.run {
            // an ad that was exposed counts as completed once it is closed
            var showed = false
            setAdListener(object : ExpressInterstitialListener{
                override fun onADExposureFailed() {
                    AdEventTracker.reportEvent(AdManager.getContext(),"bu_video_ads","百度插屏视频广告曝光失败_${adInfo.adKey}_${adInfo.getAdTag()}")
                }

                override fun onADLoaded() {
                    AdEventTracker.reportEvent(AdManager.getContext(),"bu_video_ads","百度插屏视频广告数据加载成功_${adInfo.adKey}_${adInfo.getAdTag()}")
                    // The listener is told before result, so a caller reacting to result sees
                    // onLoaded already delivered.
                    listener?.onLoaded(adInfo)
                    result.invoke(true)
                }

                override fun onADExposed() {
                    // The flag is local to this loadAd call, so each new load starts it as false
                    // again.
                    showed = true
                    AdEventTracker.reportEvent(AdManager.getContext(),"bu_video_ads","百度插屏视频广告已曝光_${adInfo.adKey}_${adInfo.getAdTag()}")
                    adInfo.reportShow()
                    listener?.onShow()
                }

                override fun onAdCacheFailed() {
                    AdEventTracker.reportEvent(AdManager.getContext(),"bu_video_ads","百度插屏视频视频文件加载下载失败_${adInfo.adKey}_${adInfo.getAdTag()}")
                    // A video cache failure is reported to the listener as error -1; the load was
                    // already answered in onADLoaded.
                    listener?.onError(-1,"视频文件下载失败")
                    result.invoke(false)
                }

                override fun onAdCacheSuccess() {
                    AdEventTracker.reportEvent(AdManager.getContext(),"bu_video_ads","百度插屏视频视频文件加载成功_${adInfo.adKey}_${adInfo.getAdTag()}")
                }

                override fun onAdClick() {
                    AdEventTracker.reportEvent(AdManager.getContext(),"bu_video_ads","百度插屏视频广告已点击_${adInfo.adKey}_${adInfo.getAdTag()}")
                    // Clicks are counted on adInfo and reach the listener through onVideoBarClick.
                    adInfo.reportClick()
                    listener?.onVideoBarClick()
                }

                override fun onAdClose() {
                    // Example: exposure followed by close gives onSuccess and then onClose; a
                    // close with no exposure gives onClose only.
                    if (showed){
                        AdEventTracker.reportEvent(AdManager.getContext(),"bu_video_ads","百度插屏视频播放达到激励条件_${adInfo.adKey}_${adInfo.getAdTag()}")
                        listener?.onSuccess()
                    }else{
                        AdEventTracker.reportEvent(AdManager.getContext(),"bu_video_ads","百度插屏视频激励播放未完成_${adInfo.adKey}_${adInfo.getAdTag()}")
                    }
                    AdEventTracker.reportEvent(AdManager.getContext(),"bu_video_ads","百度插屏视频广告已关闭_${adInfo.adKey}_${adInfo.getAdTag()}")
                    listener?.onClose(adInfo)
                }

                override fun onAdFailed(p0: Int, p1: String?) {
                    AdEventTracker.reportEvent(AdManager.getContext(),"bu_video_ads","百度插屏视频激励播放失败msg:${p0}${adInfo.adKey}_${adInfo.getAdTag()}")
                    // A null SDK message becomes an empty string, so the listener always gets a
                    // string.
                    listener?.onError(p0,p1 ?: "")
                    result.invoke(false)
                }

                override fun onLpClosed() {
                    AdEventTracker.reportEvent(AdManager.getContext(),"bu_video_ads","百度插屏视频落地页关闭_${adInfo.adKey}_${adInfo.getAdTag()}")
                }

                // No fill is handled like onAdFailed: the same event text, the error forwarded and
                // result false.
                override fun onNoAd(p0: Int, p1: String?) {
                    AdEventTracker.reportEvent(AdManager.getContext(),"bu_video_ads","百度插屏视频激励播放失败msg:${p0}${adInfo.adKey}_${adInfo.getAdTag()}")
                    listener?.onError(p0,p1 ?: "")
                    result.invoke(false)
                }

            })
            // ad is stored before load completes, so isValid is true from here on, even while the
            // request is pending or after it fails.
            ad = getAd()
            load()
        } ?: also {
            result.invoke(false)
        }
    }

    override var ad: ExpressInterstitialAd? = null
        private set
    /**
     * This stays null until setListener is called; every forward uses a safe call, so without a
     * listener events are still tracked but not delivered.
     */
    private var listener: AdEventCallback? = null

    override fun isValid(): Boolean = ad != null

    override fun setListener(listener: AdEventCallback) {
        this.listener = listener
    }

    override fun show(activity: Activity) {
        ad?.run {
            // Showing needs both a stored ad and a listener; without a listener the method returns
            // without showing.
            listener ?: run {
                listener?.onError(-1,"当前未请求广告")
                return
            }
            show()
        } ?: also {
            // No stored ad means loadAd never reached a holder.
            listener?.onError(-1,"当前未请求广告")
        }
    }

    override fun destroy() {
        // Nothing happens when no ad was stored.
        ad?.destroy()
    }

}
