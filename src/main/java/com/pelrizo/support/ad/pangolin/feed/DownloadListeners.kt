package com.pelrizo.support.ad.pangolin.feed

import com.bytedance.sdk.openadsdk.TTAppDownloadListener
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.pangolin.holder.FullScreenAdHolder
import com.pelrizo.support.ad.pangolin.holder.RewardAdHolder
import com.pelrizo.support.ad.pangolin.wrapper.PangolinAdWrapper

/**
 * Reports when the app that a Pangle ad advertises has downloaded and installed.
 */
open class AppDownloadEvents(private val format: String, private val adKey: String) : TTAppDownloadListener {
    override fun onIdle() {}

    override fun onDownloadActive(totalBytes: Long, currBytes: Long, fileName: String?, appName: String?) {}

    override fun onDownloadPaused(totalBytes: Long, currBytes: Long, fileName: String?, appName: String?) {}

    override fun onDownloadFailed(totalBytes: Long, currBytes: Long, fileName: String?, appName: String?) {}

    override fun onDownloadFinished(totalBytes: Long, fileName: String?, appName: String?) {
        AdEventTracker.reportEvent(AdManager.getContext(), "ads_download_event", "头条${format}下载完成_${appName}_$adKey")
    }

    override fun onInstalled(fileName: String?, appName: String?) {
        AdEventTracker.reportEvent(AdManager.getContext(), "ads_download_event", "头条${format}安装完成_${appName}_$adKey")
    }
}

class FullScreenDownloadListener(holder: FullScreenAdHolder) : AppDownloadEvents("插屏", holder.adKey)

class RewardDownloadListener(holder: RewardAdHolder) : AppDownloadEvents("激励", holder.adKey)

class PangolinDownloadListener(wrapper: PangolinAdWrapper) : AppDownloadEvents("开屏", wrapper.adKey)
