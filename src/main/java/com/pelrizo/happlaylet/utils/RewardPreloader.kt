/*
 * Runs a one-time rewarded-ad warm-up from an Activity. It applies a remote reward load config,
 * then pre-anchors the placement ids. In the pre-anchor callback it initialises the interstitial,
 * request-id and ad view managers. The preloaded flag, set only in that callback, stops the work
 * from repeating.
 */
package com.pelrizo.happlaylet.utils

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.pelrizo.happlaylet.settings.RemoteConfig
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.adp.AdpApp
import com.pelrizo.support.adp.config.RewardLoadConfig
import com.pelrizo.support.adp.filter.FilterManager

/**
 * @Description 激励广告预加载
 **/
object RewardPreloader {

    var preloaded = false

    fun preloadRewardAds(activity: Activity) {
        if (preloaded) return

        // Missing, blank or unparsable JSON leaves the existing reward load config untouched.
        RemoteConfig.getString("reward_config_new_1122")
            ?.takeIf { it.isNotBlank() }?.also {
                try {
                    val rewardLoadConfig = Gson().fromJson(it, RewardLoadConfig::class.java)
                    AdpApp.setRewardLoadConfig(rewardLoadConfig)
                } catch (e: Throwable) {
                    // 配置解析失败时忽略
                }
            }

        // 预加载除最后一个之外的广告位
        val preloadPlacementIds =
            AdManager.config()?.pk?.toMutableList() ?: mutableListOf<String>()
        // For example, [a, b, c] preloads [a, b]; a missing or empty list stays empty.
        if (preloadPlacementIds.isNotEmpty()) preloadPlacementIds.removeLast()

        FilterManager.preAnchorData(activity, preloadPlacementIds, true) {
            // Re-checked because calls made before any callback finished also passed the early
            // check.
            if (preloaded) return@preAnchorData
            InterstitialAdManager.init(activity)
            AdRequestIdHelper.initAds(activity) {
                AdViewManager.init(activity)

                // The interstitial manager is released 5 s after AdViewManager.init.
                Handler(Looper.getMainLooper()).postDelayed({
                    InterstitialAdManager.release()
                }, 5 * 1_000L)
            }
            preloaded = true
        }
    }
}
