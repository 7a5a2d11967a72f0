/*
 * Loads a single TTAdSdk ad for adInfo.sid, as a TTFeedAd or a TTNativeExpressAd depending on
 * adInfo.isFeedAd(), renders it and reports the outcome through one Boolean result callback.
 * loadAd runs inside AdDispatcher.dispatch, and the chosen path builds an AdSlot sized by
 * getExpressWidth and getExpressHeight. It stores the first returned ad in ad and attaches
 * path-specific listeners before calling render(). A successful load alone does not report
 * success: result(true) comes only from a render-success callback. getAdView later checks the
 * runtime type of ad to pull the matching view, falling back to an empty View.
 */
package com.pelrizo.support.ad.pangolin.feed

import android.content.Context
import android.view.View
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTAppDownloadListener
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.dispatch.AdDispatcher
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.loader.AdWrapper
import com.pelrizo.support.ad.base.loader.size.AdSize
import com.pelrizo.support.ad.pangolin.info.PangolinAdInfo
import com.pelrizo.support.ad.pangolin.tracker.PangolinAdTracker
import com.pelrizo.support.utils.utils.DisplayUtils

class PangolinAdLoader(
    override val adInfo: PangolinAdInfo,
    val adSize: AdSize,
    override val context: Context,
) : AdWrapper<PangolinAdInfo,Any>
{
    /**
     * Typed Any because it holds either a TTFeedAd or a TTNativeExpressAd, and getAdView switches
     * on which one is present. Only this class writes it. An empty or failed load leaves the
     * previous value in place.
     */
    override var ad : Any? = null
        private set

    /**
     * Used on the feed path. Show and click are reported separately from result, so they can
     * arrive after result(true) has already fired.
     */
    private class PangolinMediationRenderListener(
        private val loader: PangolinAdLoader,
        private val result: (Boolean) -> Unit,
        private val tracker: PangolinAdTracker
    ) : MediationExpressRenderListener {
        /**
         * The view, the size and isExpress are ignored, and any render success reports true.
         */
        override fun onRenderSuccess(view: View?, width: Float, height: Float, isExpress: Boolean) {
            AdEventTracker.reportEvent(AdManager.getContext(), "ads_sdk_event", "头条_渲染成功_${loader.adInfo.adKey}")
            result.invoke(true)
        }

        override fun onRenderFail(view: View?, msg: String?, code: Int) {
            AdEventTracker.reportEvent(
                AdManager.getContext(),
                "ads_sdk_event",
                "头条SDK渲染失败code:${code}_msg:${msg}_${loader.adInfo.adKey}_${loader.adInfo.sid}"
            )
            result.invoke(false)
        }

        /**
         * Each click goes to the event tracker, then adInfo.reportClick, then tracker.trackClick.
         * PangolinExpressInteractionListener repeats the same sequence for express ads.
         */
        override fun onAdClick() {
            AdEventTracker.reportEvent(AdManager.getContext(), "ads_sdk_event", "头条_点击_${loader.adInfo.adKey}")
            loader.adInfo.reportClick()
            tracker.trackClick()
        }

        override fun onAdShow() {
            AdEventTracker.reportEvent(AdManager.getContext(), "ads_sdk_event", "头条_曝光_${loader.adInfo.adKey}")
            loader.adInfo.reportShow()
        }
    }

    /**
     * Express-path counterpart of PangolinMediationRenderListener with the same reporting. Its
     * constructor takes tracker before result, unlike the render listener.
     */
    private class PangolinExpressInteractionListener(
        private val loader: PangolinAdLoader,
        private val tracker: PangolinAdTracker,
        private val result: (Boolean) -> Unit
    ) : TTNativeExpressAd.ExpressAdInteractionListener {
        override fun onAdClicked(view: View?, type: Int) {
            AdEventTracker.reportEvent(AdManager.getContext(), "ads_sdk_event", "头条_点击_${loader.adInfo.adKey}")
            loader.adInfo.reportClick()
            tracker.trackClick()
        }

        override fun onAdShow(view: View?, type: Int) {
            AdEventTracker.reportEvent(AdManager.getContext(), "ads_sdk_event", "头条_曝光_${loader.adInfo.adKey}")
            loader.adInfo.reportShow()
        }

        /**
         * A render failure only reports false; ad still points at the instance that failed.
         */
        override fun onRenderFail(view: View?, msg: String?, code: Int) {
            AdEventTracker.reportEvent(
                AdManager.getContext(),
                "ads_sdk_event",
                "头条SDK渲染失败code:${code}_msg:${msg}_${loader.adInfo.adKey}_${loader.adInfo.sid}"
            )
            result.invoke(false)
        }

        override fun onRenderSuccess(view: View?, width: Float, height: Float) {
            AdEventTracker.reportEvent(AdManager.getContext(), "ads_sdk_event", "头条_渲染成功_${loader.adInfo.adKey}")
            result.invoke(true)
        }
    }

    /**
     * Attached on the feed path. It keeps the tracker, but every callback is empty, so download
     * progress produces no events.
     */
    private class PangolinFeedDownloadListener(
        private val tracker: PangolinAdTracker
    ) : TTAppDownloadListener {
        override fun onIdle() {
        }

        override fun onDownloadActive(totalBytes: Long, currBytes: Long, fileName: String?, appName: String?) {
        }

        override fun onDownloadPaused(totalBytes: Long, currBytes: Long, fileName: String?, appName: String?) {
        }

        override fun onDownloadFailed(totalBytes: Long, currBytes: Long, fileName: String?, appName: String?) {
        }

        override fun onDownloadFinished(totalBytes: Long, fileName: String?, appName: String?) {
        }

        override fun onInstalled(fileName: String?, appName: String?) {
        }
    }

    /**
     * Same empty download handling, attached on the express path.
     */
    private class PangolinExpressDownloadListener(
        private val tracker: PangolinAdTracker
    ) : TTAppDownloadListener {
        override fun onIdle() {
        }

        override fun onDownloadActive(totalBytes: Long, currBytes: Long, fileName: String?, appName: String?) {
        }

        override fun onDownloadPaused(totalBytes: Long, currBytes: Long, fileName: String?, appName: String?) {
        }

        override fun onDownloadFailed(totalBytes: Long, currBytes: Long, fileName: String?, appName: String?) {
        }

        override fun onDownloadFinished(totalBytes: Long, fileName: String?, appName: String?) {
        }

        override fun onInstalled(fileName: String?, appName: String?) {
        }
    }


    /**
     * 获取feed广告View的期望高度
     */
    private fun getExpressHeight(): Int  {
        // Non-positive heights collapse to 0. For example, an AdSize height of -1 is sent to
        // setExpressViewAcceptedSize as 0.
        return if (adSize.height > 0) adSize.height else 0
    }


    private fun getExpressWidth(): Int  {
        // A positive width is used as given, so 320 stays 320. Otherwise the screen width in
        // pixels, read from the app-wide context, goes through DisplayUtils.px2dp, so the slot
        // spans the display.
        return if (adSize.width > 0) adSize.width else DisplayUtils.px2dp(AdManager.getContext(),AdManager.getContext().resources.displayMetrics.widthPixels)
    }

    override fun loadAd(result: (Boolean) -> Unit) {
        // The SDK request is started from inside AdDispatcher.dispatch, and result is invoked
        // later from the SDK callbacks, not from this call.
        AdDispatcher.dispatch {
            if (adInfo.isFeedAd())  {
                loadFeedAd2(result)
            } else {
                loadExpressAd(result)
            }
        }
    }

    private fun loadFeedAd2(result: (Boolean) -> Unit) {
        val tt = LinkedHashMap<String, Any?>()
        // setAdCount(1) matches the ads[0] pick in the callback. The image accepted size is passed
        // as given.
        TTAdSdk.getAdManager().createAdNative(context).loadFeedAd(
            AdSlot.Builder()
                .setCodeId(adInfo.sid)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(getExpressWidth().toFloat(), getExpressHeight().toFloat())
                .setImageAcceptedSize(100,100)
                .build(),
            object : TTAdNative.FeedAdListener {
                override fun onFeedAdLoad(ads: MutableList<TTFeedAd>?) {
                    // A null or empty list is treated like a load error, but without an event
                    // report.
                    if (!ads.isNullOrEmpty()) {
                        val tadCustomController:TTFeedAd = ads[0]
                        // ad is set before render(), so ad and getAdView() return this ad
                        // even if rendering later fails.
                        ad = tadCustomController
                        // The tracker is built from ad, which at this point is the TTFeedAd just
                        // stored.
                        val tracker = PangolinAdTracker(ad,adInfo.adKey)
                        AdEventTracker.reportEvent(AdManager.getContext(), "ads_sdk_event", "头条类型_${tadCustomController.interactionType}_${adInfo.adKey}")
                        tadCustomController.setDownloadListener(PangolinFeedDownloadListener(tracker))
                        // Listeners are set before render(), because the render outcome arrives
                        // only through this render listener and decides result.
                        tadCustomController.setExpressRenderListener(PangolinMediationRenderListener(this@PangolinAdLoader,result,tracker))
                        tadCustomController.render()
                    } else {
                        result.invoke(false)
                    }
                }

                // Load errors report the code, message, key and sid, then false; ad is not
                // touched.
                override fun onError(code: Int, msg: String?) {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "ads_sdk_event",
                        "头条SDK加载失败code:" + code + "_msg:" + msg + "_" + adInfo.adKey + "_" + adInfo.sid
                    )
                    result.invoke(false)
                }

            })
    }


    private fun loadExpressAd(result: (Boolean) -> Unit){
        val tt = LinkedHashMap<String, Any?>()
        TTAdSdk.getAdManager().createAdNative(context).loadNativeExpressAd(
            AdSlot.Builder()
                .setCodeId(adInfo.sid)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(getExpressWidth().toFloat(), getExpressHeight().toFloat())
                .setImageAcceptedSize(100,100)
                .build(),
            object : TTAdNative.NativeExpressAdListener {
                override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
                    if (!ads.isNullOrEmpty()) {
                        val tadCustomController:TTNativeExpressAd = ads[0]
                        // Stored before render(), as on the feed path, so getAdView returns this
                        // ad's view even if rendering later fails.
                        ad = tadCustomController
                        val tracker = PangolinAdTracker(ad,adInfo.adKey)
                        AdEventTracker.reportEvent(AdManager.getContext(), "ads_sdk_event", "头条类型_${tadCustomController.interactionType}_${adInfo.adKey}")
                        tadCustomController.setDownloadListener(PangolinExpressDownloadListener(tracker))
                        // On this path, one interaction listener carries the render outcome as
                        // well as exposure and click.
                        tadCustomController.setExpressInteractionListener(PangolinExpressInteractionListener(this@PangolinAdLoader,tracker,result))
                        tadCustomController.render()
                    } else {
                        result.invoke(false)
                    }
                }

                // Same failure handling as the feed path: report the event, then false, leaving ad
                // unchanged.
                override fun onError(code: Int, msg: String?) {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "ads_sdk_event",
                        "头条SDK加载失败code:" + code + "_msg:" + msg + "_" + adInfo.adKey + "_" + adInfo.sid
                    )
                    result.invoke(false)
                }

            })
    }

    /**
     * Never returns null: a missing ad, an unknown type or a null view from the SDK each yields a
     * fresh empty View(context). The view is meaningful only after result(true) has been reported.
     */
    override fun getAdView(): View {
        val feedAd = ad
        return when(feedAd){
            is TTNativeExpressAd -> feedAd.expressAdView?: View(context)
            is TTFeedAd ->  feedAd.adView?: View(context)
            else -> View(context)
        }
    }
}
