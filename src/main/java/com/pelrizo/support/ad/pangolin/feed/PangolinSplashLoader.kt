/*
 * Loads a Pangolin (CSJ) splash ad into a caller-supplied container and reports the outcome
 * through one Boolean callback. loadAd records a request event, then inside AdDispatcher.dispatch
 * builds an AdSlot from adInfo.sid and the resolved image size and passes it to the SDK with
 * PangolinSplashLoadCallback. That callback records each load and render stage. Only a successful
 * render stores the ad, attaches the splash and download listeners, and places the splash view in
 * the container. PangolinSplashListener forwards show and click events to adInfo and the wrapper,
 * and turns a close into skipAction.
 */
package com.pelrizo.support.ad.pangolin.feed

import android.content.Context
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.dispatch.AdDispatcher
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.loader.SplashAdWrapper
import com.pelrizo.support.ad.base.loader.size.AdSize
import com.pelrizo.support.ad.base.wrapper.AdCallback
import com.pelrizo.support.ad.pangolin.info.PangolinAdInfo
import com.pelrizo.support.ad.pangolin.wrapper.PangolinAdWrapper

class PangolinSplashLoader(
    val container: ViewGroup,
    override val adInfo: PangolinAdInfo,
    val adSize: AdSize,
    override val context: Context,
    val skipAction: () -> Unit,
) : SplashAdWrapper<PangolinAdInfo, CSJSplashAd> {
    /**
     * Set only by PangolinSplashLoadCallback after a render succeeds, which can use the private
     * setter because it is nested in this class; it stays null after a failed load or render.
     */
    override var ad: CSJSplashAd? = null
        private set

    override fun bindCallback(callback: AdCallback) =
        super.bindCallback(callback)

    override fun loadAd(result: (res: Boolean) -> Unit) {
        AdEventTracker.reportEvent(AdManager.getContext(), "bu_splash", "头条开始请求_${adInfo.adKey}")
        // The third loadSplashAd argument, 3 * 1000, is the load timeout of 3000 milliseconds.
        // result is not called here but later from the listener's failure or render-success
        // callbacks.
        AdDispatcher.dispatch {
            val map = mutableMapOf<String, Any>()

            // 创建TTAdNative对象
            TTAdSdk.getAdManager().createAdNative(this@PangolinSplashLoader.context)
                .loadSplashAd(
                    AdSlot.Builder()
                        .setCodeId(adInfo.sid)
                        .setImageAcceptedSize(resolveWidth(), resolveHeight())
                        .build(), PangolinSplashLoadCallback(this, result), 3 * 1000
                )
        }
    }

    private fun resolveHeight(): Int {
        return if (adSize.height > 0) {
            adSize.height
        } else {
            AdManager.getContext().resources.displayMetrics.heightPixels
        }
    }

    /**
     * A positive configured width is used as is; zero or negative falls back to the app context's
     * screen width, so width 0 on a 1080-pixel-wide screen requests 1080. resolveHeight applies
     * the same rule to height.
     */
    private fun resolveWidth(): Int {
        return if (adSize.width > 0) {
            adSize.width
        } else {
            AdManager.getContext().resources.displayMetrics.widthPixels
        }
    }

    class PangolinSplashLoadCallback(
        private val loader: PangolinSplashLoader,
        private val result: (Boolean) -> Unit,
    ) : TTAdNative.CSJSplashAdListener {
        override fun onSplashLoadFail(csjAdError: CSJAdError) {
            AdEventTracker.reportEvent(AdManager.getContext(), "bu_splash", "头条请求失败code:${csjAdError.code}_msg:${csjAdError.msg}_${loader.adInfo.adKey}_${loader.adInfo.sid}")
            result.invoke(false)
        }

        /**
         * Load success only records an event; the result callback waits for the render stage.
         */
        override fun onSplashLoadSuccess(csJSplashAd: CSJSplashAd?) {
            AdEventTracker.reportEvent(AdManager.getContext(), "bu_splash", "头条请求成功_${loader.adInfo.adKey}_${loader.adInfo.sid}")
        }

        override fun onSplashRenderFail(csjSplashAd: CSJSplashAd, csjAdError: CSJAdError) {
            AdEventTracker.reportEvent(AdManager.getContext(), "bu_splash", "头条渲染失败code:${csjAdError.code}_msg:${csjAdError.msg}_${loader.adInfo.adKey}_${loader.adInfo.sid}")
            result.invoke(false)
        }

        override fun onSplashRenderSuccess(p0: CSJSplashAd?) {
            // A null ad counts as failure, so result gets false and nothing is stored or shown.
            val ad = p0 ?: return result.invoke(false)
            loader.ad = ad
            val wrapperAd = PangolinAdWrapper(ad, loader.adInfo.adKey)
            AdEventTracker.reportEvent(AdManager.getContext(), "ads_sdk_event", "头条类型_${ad.interactionType}_${loader.adInfo.adKey}")
            AdEventTracker.reportEvent(AdManager.getContext(), "bu_splash", "头条渲染成功_${loader.adInfo.adKey}_${loader.adInfo.sid}")
            ad.setSplashAdListener(PangolinSplashListener(loader, wrapperAd))
            // 设置下载状态回调
            ad.setDownloadListener(PangolinDownloadListener(wrapperAd))
            // 获取 开屏广告view 并添加到自定义布局中。
            loader.container.removeAllViews()
            // Clearing the container first leaves it holding just this splash view, and
            // result(true) is sent only once the view is attached.
            loader.container.addView(ad.splashView)
            result.invoke(true)
        }

        class PangolinSplashListener(
            private val loader: PangolinSplashLoader,
            private val wrapperAd: PangolinAdWrapper,
        ) : CSJSplashAd.SplashAdListener {
            override fun onSplashAdShow(ad: CSJSplashAd?) {
                AdEventTracker.reportEvent(AdManager.getContext(), "bu_splash", "头条回调曝光_${loader.adInfo.adKey}")
                loader.adInfo.reportShow()
            }

            override fun onSplashAdClick(ad: CSJSplashAd?) {
                AdEventTracker.reportEvent(AdManager.getContext(), "bu_splash", "头条回调点击_${loader.adInfo.adKey}")
                loader.adInfo.reportClick()
                // The click is reported to adInfo before the wrapper is notified.
                wrapperAd.notifyClick()
            }

            /**
             * Every close runs the caller's skipAction, whatever reason code arrives in p1.
             */
            override fun onSplashAdClose(p0: CSJSplashAd?, p1: Int) {
                loader.skipAction.invoke()
            }

        }
    }
}
