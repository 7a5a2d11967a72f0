/*
 * Wraps a GDT unified interstitial ad behind the InterstitialAdWrapper contract. loadAd creates
 * the SDK object through GdtSdk, applies a default video option and starts loading. An anonymous
 * SDK listener turns each SDK callback into an AdEventTracker event, any adInfo mark, and a call
 * on the InterstitialAdListener given to setListener. The loadAd result is settled by rendering:
 * true on render success, and false on no ad or render failure. The ad property stays null until
 * rendering succeeds, so show and destroy act only on a rendered ad.
 */
package com.pelrizo.support.ad.gdt.ads

import android.app.Activity
import com.qq.e.ads.cfg.VideoOption
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.listener.InterstitialAdListener
import com.pelrizo.support.ad.base.loader.InterstitialAdWrapper
import com.pelrizo.support.ad.gdt.GdtSdk
import com.pelrizo.support.ad.gdt.info.GdtAdInfo
import com.pelrizo.support.ad.gdt.report.InterstitialClickReporter
import com.pelrizo.support.utils.utils.ActivityUtils

class GdtInterstitialAd constructor(override val adInfo: GdtAdInfo, override val context: Activity) :
    InterstitialAdWrapper<GdtAdInfo, UnifiedInterstitialAD> {
    /**
     * Public read, written only in onRenderSuccess; it stays null before that and after a failed
     * load, which makes show and destroy do nothing.
     */
    override var ad: UnifiedInterstitialAD? = null
        private set
    /**
     * Read each time a callback fires, so events that arrive before setListener still reach the
     * tracker but are not forwarded to any listener.
     */
    private var listener: InterstitialAdListener? = null




    override fun setListener(listener: InterstitialAdListener) {
        this.listener = listener
    }

    override fun show(activity: Activity) {
        // An invalid activity skips the show and sends no callback to the listener.
        if (ActivityUtils.isActivityInvalid(activity)) {
            return
        }
        // If nothing has rendered yet, ad is null and the call does nothing, also without an error
        // callback.
        ad?.show(activity)
    }

    override fun destroy() {
        // Releases only a rendered ad; instances that failed to load or render were already
        // destroyed inside onNoAD or onRenderFail.
        ad?.destroy()
    }

    override fun loadAd(result: (isSuccess: Boolean) -> Unit) {
        AdEventTracker.reportEvent(
            AdManager.getContext(),
            "bu_splash",
            "广点通开始请求_${adInfo.adKey}"
        )
        // Declared before creation because the listener object is built as an argument to
        // createInterstitial, yet its callbacks must reach the instance that is assigned once that
        // call returns.
        var unifiedInterstitialAD: UnifiedInterstitialAD? = null
        val interstitial = GdtSdk.createInterstitial(
            context,
            adInfo.posId(),
            object : UnifiedInterstitialADListener {
                override fun onADReceive() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "ads_sdk_event",
                        "插屏_gdt_加载成功_${adInfo.adKey}"
                    )
                    // onLoaded fires before rendering, so a listener can receive onLoaded and
                    // later onError from onRenderFail for the same request.
                    listener?.onLoaded()
                }

                override fun onVideoCached() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "ads_sdk_event",
                        "插屏_gdt缓存成功_${adInfo.adKey}"
                    )
                }

                override fun onNoAD(error: com.qq.e.comm.util.AdError?) {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "ads_sdk_event",
                        ("插屏_gdt_${error?.errorCode}_${error?.errorMsg}_${adInfo.adKey}_${adInfo.posId()}")
                    )
                    // A null error maps to code -1 with an empty message, the same pair
                    // onRenderFail sends.
                    if(error==null){
                        listener?.onError(-1,"")
                    }else{
                        listener?.onError(error.errorCode, error.errorMsg)
                    }
                    // Only onNoAD and onRenderFail report false. onADReceive reports no result, so
                    // success waits for rendering. The failed instance is released.
                    unifiedInterstitialAD?.destroy()
                    result.invoke(false)
                }

                override fun onADOpened() {}
                override fun onADExposure() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "ads_sdk_event",
                        "插屏_gdt曝光_${adInfo.adKey}"
                    )
                    // adInfo is marked exposed before the listener hears onShow, so the mark is
                    // already set when the listener runs.
                    adInfo.markExposed()
                    listener?.onShow()
                }

                override fun onADClicked() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "ads_sdk_event",
                        "插屏_gdt点击_${adInfo.adKey}"
                    )
                    adInfo.markClicked()
                    // The reporter gets the captured local instance together with the ad key.
                    InterstitialClickReporter(unifiedInterstitialAD, adInfo.adKey).report()
                    listener?.onClick()
                }

                override fun onADClosed() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "ads_sdk_event",
                        "插屏_gdt关闭_${adInfo.adKey}"
                    )
                    listener?.onClose()
                }

                override fun onADLeftApplication() {}
                override fun onRenderSuccess() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "ads_sdk_event",
                        "插屏_gdt渲染成功_${adInfo.adKey}"
                    )
                    // The ad is only kept once it has rendered
                    ad = unifiedInterstitialAD
                    listener?.onRenderSuccess()
                    result.invoke(true)
                }

                override fun onRenderFail() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "ads_sdk_event",
                        "插屏_gdt渲染失败_${adInfo.adKey}"
                    )
                    // Render failure carries no SDK error, so code -1 and an empty message are
                    // passed on.
                    listener?.onError(-1,"")
                    unifiedInterstitialAD?.destroy()
                    result.invoke(false)
                }

            },
            adInfo.adParams()?.tk
        )
        unifiedInterstitialAD = interstitial
        // Builds a VideoOption from builder defaults only and applies it before loadAD starts the
        // request.
        unifiedInterstitialAD?.let {
            val builder = VideoOption.Builder()
            val option: VideoOption = builder.build()
            it.setVideoOption(option)
        }
        unifiedInterstitialAD?.loadAD()
    }
}
