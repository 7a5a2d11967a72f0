/*
 * Reads the request_id of the reward video that RewardAdManager currently holds, but only when
 * that ad's gid matches the Baidu ad info passed in. It also forwards ad setup to RewardAdManager
 * and exposes one Handler bound to the main looper.
 */
package com.pelrizo.happlaylet.utils

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.baidu.mobads.sdk.api.RewardVideoAd
import com.google.gson.Gson
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.baidu.info.BaiduAdInfo
import com.pelrizo.support.adp.reward.RewardAdManager

object AdRequestIdHelper {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()

    private fun initAdSdk(
        activity: Activity,
        firstLoadEnd: () -> Unit
    ) {
        RewardAdManager.initData(activity, firstLoadEnd)
    }

    // 仅当当前激励视频与传入的百度广告一致时返回其 request_id
    fun getRequestId(mInfoAd: AdInfo): String? {
        return try {
            // takeIf keeps the current wrapper only for a BaiduAdInfo whose gid equals the
            // wrapper's adInfo gid. Every other AdInfo type yields null, so non-Baidu ads always
            // get a null request id.
            val wrapper = RewardAdManager.currentWrapperModel?.wrapper.takeIf { wrapper ->
                when(mInfoAd) {
                    is BaiduAdInfo -> {
                        wrapper?.adInfo?.gid == mInfoAd.gid
                    }
                    else -> false
                }
            }
            // A matching wrapper whose ad is not a RewardVideoAd also yields null.
            when (val ad = wrapper?.ad) {
                is RewardVideoAd -> {
                    ad.getAdDataForKey("request_id").toString()
                }
                else -> null
            }
        } catch (ignore: Throwable) {
            null
        }
    }

    fun getMainHandler() = mainHandler

    fun initAds(activity: Activity, firstLoadEnd: () -> Unit) {
        initAdSdk(activity, firstLoadEnd)
    }
}
