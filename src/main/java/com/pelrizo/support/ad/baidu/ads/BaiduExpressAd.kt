/*
 * Loads one Baidu express feed ad for a given ad info and size and exposes it as a view. loadAd
 * asks adInfo for a loader, registers a load listener, then requests. The first returned response
 * gets an interaction listener and is rendered, and only when rendering succeeds is its view
 * placed in the shared adView container and the caller told true. Most SDK callbacks log an
 * analytics event tagged with the ad key and tag, and clicks and exposures also go to adInfo. The
 * caller's result gets false on load failure, no fill, an empty response, render failure or a
 * loader of another type.
 */
package com.pelrizo.support.ad.baidu.ads

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.baidu.mobads.sdk.api.BaiduNativeManager
import com.baidu.mobads.sdk.api.ExpressResponse
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.loader.AdWrapper
import com.pelrizo.support.ad.base.loader.size.AdSize
import com.pelrizo.support.ad.baidu.info.BaiduAdInfo
import com.pelrizo.support.ad.baidu.loader.BaiduExpressLoader
import com.pelrizo.support.utils.utils.DisplayUtils

/**
 * Holds the loaded response in ad and the container in adView; adSize values are passed through
 * dpToPx, and zero or less means a default size.
 */
internal class BaiduExpressAd(
    override val adInfo: BaiduAdInfo,
    val adSize: AdSize,
    override val context: Context
) : AdWrapper<BaiduAdInfo, ExpressResponse> {
    override fun loadAd(result: (Boolean) -> Unit) {
        AdEventTracker.reportEvent(AdManager.getContext(),"ads_info_event","开始请求百度信息流_${adInfo.adKey}_${adInfo.getAdTag()}")
        // createAd may return any loader type; only a BaiduExpressLoader is driven here, otherwise
        // result gets false at once and no request is made.
        val adHandler= adInfo.createAd(context)
        (adHandler as? BaiduExpressLoader)?.run {
            setAdListener(object : BaiduNativeManager.ExpressAdListener {
                override fun onLpClosed() {
                    AdEventTracker.reportEvent(AdManager.getContext(),"ads_info_event","百度信息流落地页关闭_${adInfo.adKey}_${adInfo.getAdTag()}")
                }

                override fun onNativeFail(
                    errorCode: Int,
                    message: String?,
                    expressResponse: ExpressResponse?
                ) {
                    AdEventTracker.reportEvent(AdManager.getContext(),"ads_info_event","百度信息流返回失败code:${errorCode}msg:${message}_${adInfo.adKey}_${adInfo.getAdTag()}")
                    result.invoke(false)
                }

                override fun onNativeLoad(nativeResponses: List<ExpressResponse>) {
                    // Only the first response is used; an empty list falls to the elvis branch and
                    // answers false.
                    nativeResponses.firstOrNull()?.run {
                        // ad is set before rendering, so it stays set even if rendering later
                        // fails.
                        this@BaiduExpressAd.ad=this
                        setInteractionListener(object : ExpressResponse.ExpressInteractionListener{
                            override fun onAdClick() {
                                AdEventTracker.reportEvent(AdManager.getContext(),"ads_info_event","百度信息流广告已点击_${adInfo.adKey}_${adInfo.getAdTag()}")
                                adInfo.reportClick()
                            }

                            override fun onAdExposed() {
                                AdEventTracker.reportEvent(AdManager.getContext(),"ads_info_event","百度信息流广告已曝光_${adInfo.adKey}_${adInfo.getAdTag()}")
                                adInfo.reportShow()
                            }

                            override fun onAdRenderFail(
                                view: View?,
                                message: String?,
                                code: Int
                            ) {
                                AdEventTracker.reportEvent(AdManager.getContext(),"ads_info_event","百度信息流广告渲染失败_${adInfo.adKey}_${adInfo.getAdTag()}")
                                result.invoke(false)
                            }

                            override fun onAdRenderSuccess(
                                view: View?,
                                width: Float,
                                height: Float
                            ) {
                                AdEventTracker.reportEvent(AdManager.getContext(),"ads_info_event","百度信息流广告渲染成功_${adInfo.adKey}_${adInfo.getAdTag()}")
                                // LayoutParams takes width then height, so the first value comes
                                // from adSize.width and the second from adSize.height. With both
                                // sizes at 0, the view gets the full screen width in pixels and
                                // WRAP_CONTENT height.
                                val params = ViewGroup.LayoutParams(calcHeight(), calcWidth())
                                (context as? Activity)?.run { bindInteractionActivity(this) }
                                // this@run here is the ExpressResponse from firstOrNull, so its
                                // rendered view goes into the container.
                                adView.addView(this@run.expressAdView, params)
                                result.invoke(true)
                            }

                            override fun onAdUnionClick() {
                                AdEventTracker.reportEvent(AdManager.getContext(),"ads_info_event","百度信息流广告官网点击_${adInfo.adKey}_${adInfo.getAdTag()}")
                            }
                        })
                        // render is called after the interaction listener is attached, so its
                        // success or failure callback reaches the code above, which decides
                        // result.
                        render()
                    } ?: also {
                        result.invoke(false)
                    }
                }

                override fun onNoAd(
                    code: Int,
                    message: String?,
                    expressResponse: ExpressResponse?
                ) {
                    AdEventTracker.reportEvent(AdManager.getContext(),"ads_info_event","百度信息流无广告code:${code}msg:${message}_${adInfo.adKey}_${adInfo.getAdTag()}")
                    result.invoke(false)
                }

                override fun onVideoDownloadFailed() {
                    AdEventTracker.reportEvent(AdManager.getContext(),"ads_info_event","百度信息流视频缓存下载失败_${adInfo.adKey}_${adInfo.getAdTag()}")
                }

                override fun onVideoDownloadSuccess() {
                    AdEventTracker.reportEvent(AdManager.getContext(),"ads_info_event","百度信息流视频缓存下载成功_${adInfo.adKey}_${adInfo.getAdTag()}")
                }

            })
            // The request is made only after setAdListener, so every load callback has a receiver.
            requestAd()
        } ?: also {
            result.invoke(false)
        }
    }
    override var ad: ExpressResponse? = null
        private set
    /**
     * The container is created with the wrapper and returned by getAdView even before a load
     * finishes; it stays empty until a render succeeds, and each success adds another child.
     */
    val adView: FrameLayout=FrameLayout(context)

    override fun getAdView(): View = adView

    private fun calcWidth(): Int {
        // This returns a height in pixels, taken from adSize.height.
        return if (adSize.height>0) DisplayUtils.dpToPx(context, adSize.height) else ViewGroup.LayoutParams.WRAP_CONTENT
    }

    private fun calcHeight(): Int {
        // The fallback is the screen width from AdManager's context, not from the constructor
        // context.
        return if (adSize.width>0) DisplayUtils.dpToPx(context, adSize.width) else AdManager.getContext().resources.displayMetrics.widthPixels
    }
}
