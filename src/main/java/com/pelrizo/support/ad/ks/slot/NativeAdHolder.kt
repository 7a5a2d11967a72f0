/*
 * Loads one Kuaishou native ad for a bidding slot and renders it into a FrameLayout that callers
 * get from getAdView. loadAd sends a request through the SDK load manager with a scene built from
 * the slot's sid. On a non-empty result the first ad is kept, and a video or image layout is
 * inflated into the container according to its material type. Both layouts take their width from
 * getViewWidth and end in registerInteraction, which hands the container to the SDK. The container
 * exists from construction, so getAdView returns it, empty, before any successful load.
 */
package com.pelrizo.support.ad.ks.slot

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.kwad.sdk.api.KsAdSDK
import com.kwad.sdk.api.KsAdVideoPlayConfig
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsNativeAd
import com.kwad.sdk.api.KsScene
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.loader.AdWrapper
import com.pelrizo.support.ad.base.loader.size.AdSize
import com.photomohen.shijie.R
import com.pelrizo.support.ad.ks.bidding.KsBiddingAd
import com.pelrizo.support.ad.ks.tracker.KsNativeAdTracker
import com.pelrizo.support.utils.utils.DisplayUtils

class NativeAdHolder(
    override val adInfo: KsBiddingAd,
    private val adSize: AdSize,
    override val context: Context,
) : AdWrapper<KsBiddingAd, KsNativeAd>, EcpmProvider {
    private var nativeAd: KsNativeAd? = null
    override val ad: KsNativeAd? get() = nativeAd
    private var container: FrameLayout = FrameLayout(context)

    override fun getEcpm(): Int? = this.ad?.getECPM()

    /**
     * A positive adSize.width is taken as dp and converted with DisplayUtils.dpToPx; zero or
     * negative falls back to the full screen width in pixels.
     */
    private fun getViewWidth(): Int {
        return if (adSize.width > 0) {
            DisplayUtils.dpToPx(AdManager.getContext(), adSize.width)
        } else {
            AdManager.getContext().resources.displayMetrics.widthPixels
        }
    }

    /**
     * 构建图文
     * @param ad [KsNativeAd]Object
     */
    private fun buildImageView(ad: KsNativeAd) {
        // This is the first image, or null when imageList is null or empty. With null, the sizing
        // block below is skipped and the image view keeps its layout size.
        val image = ad.imageList?.ifEmpty { null }?.get(0)
        // With attachToRoot true, inflate returns container itself, not the inflated layout. So
        // view is the container: the width below is set on the container, and the whole container
        // becomes the click view. The same holds in buildVideoView.
        val view = LayoutInflater.from(container.context).inflate(R.layout.ks_native_image_ad, container, true)
        val ivImg = view.findViewById<SimpleDraweeView>(R.id.iv_ad_image)
        val ivIcon = view.findViewById<SimpleDraweeView>(R.id.iv_ad_logo)
        ivIcon.setImageURI(ad.getAdSourceLogoUrl(0))

        // A FrameLayout has no layout params until a parent adds it, so an unattached container
        // gets the computed width and wrap-content height. If a parent already gave it params,
        // only their width is replaced.
        if (view.layoutParams == null) {
            view.layoutParams = ViewGroup.LayoutParams(getViewWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            view.layoutParams = view.layoutParams.apply { width = getViewWidth() }
        }

        image?.apply {
            val maxWidth = getViewWidth() - DisplayUtils.dpToPx(32f)
            // The ratio is height over width, capped at 0.8. A 1280x720 image gives 0.5625, so a
            // 1000 px maxWidth yields 562 px; a 720x1280 image gives 1.78, which is capped, for
            // 800 px. A zero width gives Infinity, which is also capped; zero over zero gives NaN,
            // which fails the test and ends as height 0.
            var ratio = height.toFloat().div(width)
            if (ratio > 0.8) {
                ratio = 0.8f
            }
            val maxHeight = maxWidth.times(ratio).toInt()

            if (ivImg.layoutParams == null) {
                ivImg.layoutParams = ViewGroup.LayoutParams(maxWidth, maxHeight)
            } else {
                ivImg.layoutParams =
                    ivImg.layoutParams.apply {
                        width = maxWidth
                        height = maxHeight
                    }
            }

            ivImg.setImageURI(this.imageUrl)
        }

        val tvTitle = view.findViewById<TextView>(R.id.tv_ad_desc)
        tvTitle.text = ad.adDescription

        // 注册事件
        this.registerInteraction(adInfo, view, ad)
    }

    /**
     * 构建视频
     * @param video 视频view
     * @param ad [KsNativeAd]object
     */
    private fun buildVideoView(
        video: View?,
        ad: KsNativeAd,
    ) {
        val view = LayoutInflater.from(container.context).inflate(R.layout.ks_native_video_ad, container, true)
        val videoContainer = view.findViewById<FrameLayout>(R.id.fl_ad_video)
        val ivIcon = view.findViewById<SimpleDraweeView>(R.id.iv_ad_logo)
        ivIcon.setImageURI(ad.getAdSourceLogoUrl(0))

        // This uses the video's own aspect ratio with no cap: a 1000 px maxWidth and a 1920x1080
        // video give 1000*1080/1920 = 562 px. A zero videoWidth makes the Float division Infinity
        // or NaN, which toInt turns into Int.MAX_VALUE or 0.
        val maxWidth = getViewWidth() - DisplayUtils.dpToPx(24f)
        val maxHeight = maxWidth.times(ad.videoHeight).div(ad.videoWidth.toFloat()).toInt()

        if (videoContainer.layoutParams == null) {
            videoContainer.layoutParams = ViewGroup.LayoutParams(maxWidth, maxHeight)
        } else {
            videoContainer.layoutParams =
                videoContainer.layoutParams.apply {
                    width = maxWidth
                    height = maxHeight
                }
        }
        video?.let { videoContainer.addView(it) }

        val tvTitle = view.findViewById<TextView>(R.id.tv_ad_desc)
        tvTitle.text = ad.adDescription

        // 注册事件
        this.registerInteraction(adInfo, view, ad)
    }

    /**
     * 注册事件监听
     * @param bidAd
     * @param view 广告view
     * @param ad [KsNativeAd]
     */
    private fun registerInteraction(
        bidAd: KsBiddingAd,
        view: View,
        ad: KsNativeAd,
    ) {
        val tracker = KsNativeAdTracker(ad, bidAd.adKey)
        // The click list holds only the container, so a tap anywhere on the ad counts. The cast
        // always holds because view is the container FrameLayout.
        val clickList = mutableListOf<View>().apply { add(view) }
        val listener = KsNativeAdInteractionListener(bidAd, tracker)
        ad.registerViewForInteraction(null, view as ViewGroup, clickList, listener)
    }

    /**
     * An ad that is already loaded answers true with no new request and no rebuilt layout. A
     * failed earlier load leaves ad null, so a later call sends the request again.
     */
    override fun loadAd(result: (Boolean) -> Unit) {
        if (this.ad != null) {
            result(true)
            return
        }

        AdEventTracker.reportEvent(
            AdManager.getContext(),
            "ads_sdk_event",
            "快手开始请求_" + adInfo.adKey,
        )

        val scene =
            KsScene.Builder(adInfo.sid.toLong())
                .build()
        // Without a load manager, the request is skipped and result is never invoked.
        KsAdSDK.getLoadManager()
            ?.loadNativeAd(
                scene,
                object : KsLoadManager.NativeAdListener {
                    override fun onError(
                        code: Int,
                        msg: String?,
                    ) {
                        AdEventTracker.reportEvent(
                            AdManager.getContext(),
                            "ads_sdk_event",
                            "快手请求失败_code:" + code + "_msg:" + (msg ?: "") + "_" + adInfo.adKey + "_" + adInfo.sid,
                        )
                        result(false)
                    }

                    override fun onNativeAdLoad(ads: MutableList<KsNativeAd>?) {
                        // Success is reported before the list is checked, so an empty list still
                        // logs success and then answers false.
                        AdEventTracker.reportEvent(
                            AdManager.getContext(),
                            "ads_sdk_event",
                            "快手请求成功_" + adInfo.adKey,
                        )
                        // ifEmpty turns an empty list into null, so the elvis branch covers both
                        // null and empty. let returns the Unit from result(true), so the elvis
                        // never fires after a success.
                        ads?.ifEmpty { null }?.let { list ->
                            nativeAd = list[0]
                            // 素材类型 1 为视频
                            if (nativeAd?.materialType == 1) {
                                val config =
                                    KsAdVideoPlayConfig.Builder()
                                        .videoSoundEnable(true)
                                        .dataFlowAutoStart(false)
                                        .build()
                                // A null video view leaves the video frame empty, and the layout
                                // is still built around it.
                                val video = nativeAd?.getVideoView(container.context, config)
                                buildVideoView(video, list[0])
                            } else {
                                buildImageView(list[0])
                            }
                            result(true)
                        } ?: result(false)
                    }
                },
            )
    }

    override fun getAdView(): View = container


    fun getAdSize(): AdSize = adSize
}
