package com.pelrizo.support.ad.gdt.ads

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.qq.e.ads.nativ.NativeExpressAD
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.comm.util.AdError
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.loader.AdWrapper
import com.pelrizo.support.ad.base.wrapper.AdCallback
import com.pelrizo.support.ad.base.loader.size.AdSize
import com.pelrizo.support.ad.gdt.GdtSdk
import com.pelrizo.support.ad.gdt.info.GdtAdInfo
import com.pelrizo.support.utils.utils.DisplayUtils

/**
 * Wraps one native express ad. The view is available only after rendering succeeds.
 */
class GdtNativeExpressAd(
    override val adInfo: GdtAdInfo,
    val adSize: AdSize,
    override val context: Context
) : AdWrapper<GdtAdInfo, View> {
    private var nativeAdView: NativeExpressADView? = null

    override fun bindCallback(callback: AdCallback) {
        super.bindCallback(callback)
    }

    override fun isValid(): Boolean = super.isValid()

    /**
     * A non-positive width means wrap content.
     */
    private fun getAdWidth(): Int =
        if (adSize.width > 0) adSize.width else ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * Without a positive height, this falls back to the screen width converted to dp. For example,
     * 1080 px at density 3 gives 360.
     */
    private fun getAdHeight(): Int = if (adSize.height > 0) adSize.height else {
        val pm = AdManager.getContext().resources.displayMetrics
        val width = pm.widthPixels
        DisplayUtils.pxToDp(
            AdManager.getContext(),
            width
        )
    }

    /**
     * result gets true only after a successful render, and false on no ad or a failed render. A
     * loaded but null or empty list never calls it.
     */
    override fun loadAd(result: (Boolean) -> Unit) {
        AdEventTracker.reportEvent(
            AdManager.getContext(),
            "bu_splash",
            "广点通开始请求_${adInfo.adKey}"
        )
        val config = adInfo.adParams()
        val expressAD = GdtSdk.createNativeAd(
            context, adInfo.posId(),
            getAdHeight(),
            getAdWidth(),
            object : NativeExpressAD.NativeExpressADListener {
                override fun onADLoaded(list: MutableList<NativeExpressADView>?) {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_splash",
                        "广点通请求成功_${adInfo.adKey}"
                    )
                    // Only the first view is rendered. The outcome arrives through onRenderSuccess
                    // or onRenderFail.
                    if (list != null && list.isNotEmpty()) {
                        list[0].render()
                    }
                }

                override fun onRenderFail(p0: NativeExpressADView?) {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_splash",
                        "广点通渲染失败_${adInfo.adKey}"
                    )
                    result.invoke(false)
                }

                override fun onRenderSuccess(p0: NativeExpressADView?) {
                    // The view is stored before result is called, so ad and getAdView() already
                    // return it inside that callback.
                    nativeAdView = p0
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_splash",
                        "广点通渲染成功_${adInfo.adKey}"
                    )
                    result.invoke(true)
                }

                override fun onADExposure(p0: NativeExpressADView?) {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_splash",
                        "广点通曝光_${adInfo.adKey}"
                    )
                    adInfo.markExposed()
                }

                override fun onADClicked(p0: NativeExpressADView?) {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_splash",
                        "广点通点击_${adInfo.adKey}"
                    )
                    adInfo.markClicked()
                }

                override fun onADClosed(p0: NativeExpressADView?) {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_splash",
                        "广点通关闭广告_${adInfo.adKey}"
                    )
                }

                override fun onNoAD(p0: AdError?) {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "广点通返回失败code:${p0?.errorCode}msg:${p0?.errorMsg}_${adInfo.adKey}_${adInfo.posId()}"
                    )
                    result.invoke(false)
                }

                override fun onADLeftApplication(p0: NativeExpressADView?) {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_splash",
                        "广点通离开应用_${adInfo.adKey}"
                    )
                }

            },
            config?.tk
        )
        // Requests a single ad.
        expressAD.loadAD(1)
    }

    override val ad: View? get() = nativeAdView

    /**
     * Before rendering succeeds this returns an empty placeholder View, while ad is
     * null.
     */
    override fun getAdView(): View = nativeAdView ?: View(context)
}
