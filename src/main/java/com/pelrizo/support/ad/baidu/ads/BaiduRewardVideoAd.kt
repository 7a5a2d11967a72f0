/*
 * Loads one reward video through the holder that adInfo creates and relays each SDK callback to
 * AdEventTracker and to an AdEventCallback. When the load succeeds, the ad's material is parsed
 * with BaiduMaterialParser into a BaiduAdData stored on adInfo before the listener hears
 * onLoaded(adInfo), so it can read title, description, image URL, action URL and package name. The
 * reward is granted through onSuccess only when onRewardVerify reports true. Video completion,
 * skip and close are separate signals. loadAd must precede show, and show also needs a listener.
 */
package com.pelrizo.support.ad.baidu.ads

import android.app.Activity
import android.content.Context
import com.baidu.mobads.sdk.api.RewardVideoAd
import com.pelrizo.support.ad.baidu.holder.BaiduRewardVideoHolder
import com.pelrizo.support.ad.baidu.info.BaiduAdInfo
import com.pelrizo.support.ad.baidu.parser.BaiduMaterialParser
import com.pelrizo.support.ad.baidu.data.BaiduAdData
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.listener.AdEventCallback
import com.pelrizo.support.ad.base.loader.AdLoaderHolder

class BaiduRewardVideoAd(
    override val adInfo: BaiduAdInfo,
    override val context: Context
) : AdLoaderHolder<BaiduAdInfo, RewardVideoAd> {

    /**
     * Set in loadAd just before holder.load(), so it is non-null while the request is still
     * pending.
     */
    override var ad: RewardVideoAd? = null
        private set
    /**
     * Looked up when each SDK callback fires; with no listener, callbacks only produce tracking
     * events and the result answer.
     */
    private var listener: AdEventCallback? = null

    override fun loadAd(result: (Boolean) -> Unit) {
        AdEventTracker.reportEvent(
            AdManager.getContext(),
            "bu_video_ads",
            "开始请求百度激励视频_${adInfo.adKey}_${adInfo.getPosId()}"
        )
        val holder = adInfo.createAd(context)
        // Any holder that is not a BaiduRewardVideoHolder ends the load immediately with result
        // false, and ad stays null.
        if (holder is BaiduRewardVideoHolder) {
            holder.setAdListener(object : RewardVideoAd.RewardVideoAdListener {
                override fun onAdClick() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "百度激励视频广告已点击_${adInfo.adKey}_${adInfo.getPosId()}"
                    )
                    adInfo.reportClick()
                    listener?.onVideoBarClick()
                }

                // onClose is sent with adInfo whether or not the reward was verified, so closing
                // alone never implies a reward.
                override fun onAdClose(progress: Float) {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "百度激励视频广告已关闭_${adInfo.adKey}_${adInfo.getPosId()}"
                    )
                    listener?.onClose(adInfo)
                }

                // This callback carries no code, so -1 is sent with the message, and a null
                // message becomes "".
                override fun onAdFailed(msg: String?) {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "百度激励视频激励播放失败msg:$msg${adInfo.adKey}_${adInfo.getPosId()}"
                    )
                    listener?.onError(-1, msg ?: "")
                    result.invoke(false)
                }

                override fun onAdLoaded() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "百度激励视频广告数据加载成功_${adInfo.adKey}"
                    )
                    // Material is read from the holder's ad at load time and saved on adInfo
                    // before onLoaded, so the listener already sees filled BaiduAdData.
                    val parser = BaiduMaterialParser(holder.getAd())
                    adInfo.setAdData(BaiduAdData(parser.getTitle(), parser.getDescription(), parser.getImageUrl(), parser.getActUrl(), parser.getPackageName()))
                    listener?.onLoaded(adInfo)
                    result.invoke(true)
                }

                override fun onAdShow() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "百度激励视频广告已曝光_${adInfo.adKey}_${adInfo.getPosId()}"
                    )
                    adInfo.reportShow()
                    listener?.onShow()
                }

                // A skip only reports onSkippedVideo. Whether a reward is due is decided
                // separately in onRewardVerify.
                override fun onAdSkip(progress: Float) {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "百度激励视频视频跳过_${adInfo.adKey}_${adInfo.getPosId()}"
                    )
                    listener?.onSkippedVideo()
                }

                // True sends onSuccess. False is only tracked, so the listener is never told that
                // the reward failed.
                override fun onRewardVerify(rewardVerify: Boolean) {
                    if (rewardVerify) {
                        AdEventTracker.reportEvent(
                            AdManager.getContext(),
                            "bu_video_ads",
                            "百度激励视频播放达到激励条件_${adInfo.adKey}_${adInfo.getPosId()}"
                        )
                        listener?.onSuccess()
                    } else {
                        AdEventTracker.reportEvent(
                            AdManager.getContext(),
                            "bu_video_ads",
                            "百度激励视频激励播放未完成_${adInfo.adKey}_${adInfo.getPosId()}"
                        )
                    }
                }

                // A failed video download is reported to the listener as error -1 and answers the
                // load result false.
                override fun onVideoDownloadFailed() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "百度激励视频视频文件加载下载失败_${adInfo.adKey}_${adInfo.getPosId()}"
                    )
                    listener?.onError(-1, "视频文件下载失败")
                    result.invoke(false)
                }

                override fun onVideoDownloadSuccess() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "百度激励视频视频文件加载成功_${adInfo.adKey}_${adInfo.getPosId()}"
                    )
                }

                // Completion of playback maps to onVideoComplete and is independent of reward
                // verification.
                override fun playCompletion() {
                    AdEventTracker.reportEvent(
                        AdManager.getContext(),
                        "bu_video_ads",
                        "百度激励视频视频播放结束_${adInfo.adKey}_${adInfo.getPosId()}"
                    )
                    listener?.onVideoComplete()
                }

            })
            ad = holder.getAd()
            holder.load()
        } else {
            result.invoke(false)
        }
    }



    override fun isValid(): Boolean {
        return ad != null
    }

    override fun setListener(listener: AdEventCallback) {
        this.listener = listener
    }

    /**
     * Both a stored ad and a listener are required. Otherwise onError(-1) goes to the listener if
     * one exists, and nothing happens when none does.
     */
    override fun show(activity: Activity) {
        if (ad != null && listener != null) {
            ad?.show()
        } else {
            listener?.onError(-1, "当前未请求广告")
        }
    }

    override fun destroy() {

    }
}
