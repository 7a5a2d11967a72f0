/*
 * Collects reward-ad telemetry in one shared object and uploads it. reportLog appends an
 * AdLogRecord for each load outcome to an in-memory list. Each record carries the task id and load
 * mode set by the most recent resetTask. uploadRecordAdLog sends that list in up to two requests
 * and then empties it. reportAdMaterial hands per-SDK material reports to adapter classes for a
 * uid-sampled subset of users, and uploadShowLog sends a single bid string.
 */
package com.pelrizo.support.adp.reward

import android.util.Log
import com.baidu.mobads.sdk.api.RewardVideoAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.google.gson.Gson
import com.kwad.sdk.api.KsRewardVideoAd
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.ad.base.i.AdInfoAccessor
import com.pelrizo.support.ad.base.model.AdType
import com.pelrizo.support.ad.base.loader.AdLoaderHolder
import com.pelrizo.support.adp.AdpApp
import com.pelrizo.support.adp.adinfo.AdItem
import com.pelrizo.support.adp.adinfo.KsAdData
import com.pelrizo.support.adp.adinfo.RewardAdModel
import com.pelrizo.support.adp.adinfo.RewardAdWrapper
import com.pelrizo.support.adp.config.AdLogRecord
import com.pelrizo.support.adp.api.AdReportApi
import com.pelrizo.support.adp.filter.OnlineParams
import com.pelrizo.support.data.ServiceFactory

import java.util.UUID
import com.pelrizo.support.data.IgnoreCallback

object AdLogReporter {
    /**
     * Load mode stamped into each record; it stays Explore until resetTask sets another one.
     */
    private var loadType = LoadMode.Explore

    /**
     * Null until the first resetTask, so records logged before that carry no task id.
     */
    private var loadTaskID: String? = null
    /**
     * Records build up across calls and only uploadRecordAdLog empties the list.
     */
    private val recordLog = arrayListOf<AdLogRecord>()

    fun reportAdMaterial(reportAction: AdMaterialEvent, wrapper: AdLoaderHolder<*, *>) {
        runCatching {
            val reportMatch = OnlineParams.getOnlineParams("ad_report_detail_match") ?: ""
            // An empty uid makes last() throw, which runCatching swallows, so nothing is reported.
            // A missing online parameter becomes an empty string, which contains no single
            // character, so reporting is off unless the parameter is set.
            val identify = AdpApp.config?.uid?.invoke()?.last() ?: return
            // 仅当 uid 末位字符出现在在线参数中时上报素材
            if (reportMatch.contains(identify.toString())) {
                // The adapter is picked by the runtime SDK class of the loaded ad, and each
                // adapter sends the report with the action, gid and price. Ads of any other class
                // give null, so nothing is reported or stored.
                val material: AdInfoAccessor? = when (wrapper.ad) {
                    is TTRewardVideoAd -> {
                        RewardAdWrapper(wrapper.ad, wrapper.adInfo.adKey).also { it.rewardReport(reportAction.action, wrapper.adInfo.gid, wrapper.adInfo.or) }
                    }

                    is KsRewardVideoAd -> {
                        KsAdData(wrapper.ad, wrapper.adInfo.adKey).also { it.rewardReport(reportAction.action, wrapper.adInfo.gid, wrapper.adInfo.or) }
                    }

                    is RewardVideoAD -> {
                        RewardAdModel(wrapper.ad, wrapper.adInfo.adKey).also { it.rewardReport(reportAction.action, wrapper.adInfo.gid, wrapper.adInfo.or) }
                    }

                    is RewardVideoAd -> {
                        AdItem(wrapper.ad, wrapper.adInfo.adKey).also { it.rewardReport(reportAction.action, wrapper.adInfo.gid, wrapper.adInfo.or) }
                    }

                    else -> {
                        null
                    }
                }
                // A shown ad's material is kept in the material DB; one without a package is not.
                if (reportAction == AdMaterialEvent.SHOW) material?.insertAdMaterialDb()
            }
        }
    }


    /**
     * Builds one record per load outcome and buffers it; nothing is sent until uploadRecordAdLog
     * runs.
     */
    fun reportLog(adinfo: AdInfo, isSuccess: Boolean) {
        val keys = AdManager.config()?.pk?.toMutableList() ?: arrayListOf()
        // The reward key is used only when the bd config lists it.
        val rewardADKey = if (AdManager.config()?.bd?.contains(AdType.REWARD.key) == true) AdType.REWARD.key ?: "" else ""
        // Position of the ad key in the pk list, or -1 when the key is not in it.
        val isCache = keys.indexOf(adinfo.adKey)
        val isHit = adinfo.adKey == rewardADKey
        // A hit record gets a null task id and hit flag 1; every other record carries the current
        // task id from resetTask. Success is stored as 1 or 0.
        val logItem = AdLogRecord(if (isHit) null else loadTaskID, loadTaskGroupIndex, adinfo.adSlot, isCache, adinfo.or, adinfo.adKey, adinfo.sid, if (isHit) 1 else 0, if (isSuccess) 1 else 0, loadType.type, System.currentTimeMillis())
        recordLog.add(logItem)
        if (AdManager.isDebug) {
            Log.i("reportLog", (if (isSuccess) 1 else 0).toString() + ">>" + adinfo.adSlot + ">>" + PriceUtil.parsePrice(adinfo.or) + ">>" + adinfo.adKey)
        }
    }

    /**
     * Reset to 0 by resetTask and copied into each record as its group index.
     */
    var loadTaskGroupIndex = 0;

    /**
     * Call this before a batch of reportLog calls so their records share one fresh UUID and load
     * mode.
     */
    fun resetTask(type: LoadMode) {
        loadTaskGroupIndex = 0
        loadType = type
        loadTaskID = UUID.randomUUID().toString()
    }

    private val gson: Gson = Gson()

    fun uploadRecordAdLog() {
        if (AdManager.isDebug) {
            Log.i("uploadRecordAdLog", gson.toJson(recordLog))
        }
        // A missing parameter is not "0", so this JSON upload of all buffered records stays on
        // unless it is switched off.
        if (OnlineParams.getOnlineParams("new_ad_upload_log_enable") != "0") {
            ServiceFactory.create(AdReportApi::class.java).adReqLog(gson.toJson(recordLog)).enqueue(IgnoreCallback())
        }
        runCatching {
            if (OnlineParams.getOnlineParams("ad_upload_log_enable") == "0") {
                // This return leaves only this upload, so recordLog is still cleared below.
                return@runCatching
            }
            // Each cached client wrapper adds slot_price and a comma. For example, slot x priced 5
            // and slot y with no price give x_5,y_, which is trimmed to x_5,y_ below.
            val cacheBuffer = StringBuffer()
            for (item in RewardAdManager.getRewardClientWrapper()) {
                cacheBuffer.append(item.wrapper.adInfo.adSlot + "_" + (item.wrapper.adInfo.or ?: ""))
                cacheBuffer.append(",")
            }
            // Loop and same wrappers are written into one shared string.
            val loopCacheBuffer = StringBuffer()
            for (item in RewardAdManager.getRewardLoopWrapper()) {
                loopCacheBuffer.append(item.wrapper.adInfo.adSlot + "_" + (item.wrapper.adInfo.or ?: ""))
                loopCacheBuffer.append(",")
            }
            for (item in RewardAdManager.getRewardSameWrapper()) {
                loopCacheBuffer.append(item.wrapper.adInfo.adSlot + "_" + (item.wrapper.adInfo.or ?: ""))
                loopCacheBuffer.append(",")
            }
            // Only the first bid wrapper is sent, with no comma; an empty list gives an empty
            // string.
            val bidCacheBuffer = (RewardAdManager.getRewardBidWrapper().takeIf { it.isNotEmpty() })?.let {
                val wr = it[0].wrapper.adInfo
                wr.adSlot + "_" + (wr.or ?: "")
            } ?: ""

            // Built from the records buffered since the last upload, before they are cleared.
            val loadAdLogBuffer = StringBuffer()
            for (item in recordLog) {
                loadAdLogBuffer.append(item.adn + "_" + item.price)
                loadAdLogBuffer.append(",")
            }

            val rewardCacheStr = cacheBuffer.toString()
            val rewardLoopCacheStr = loopCacheBuffer.toString()
            val rewardAdLogStr = loadAdLogBuffer.toString()

            // The blank check keeps substring from getting an end index of -1 on an empty buffer;
            // otherwise substring drops the trailing comma.
            ServiceFactory.create(AdReportApi::class.java).uploadCacheInfo(
                "0", "", if (rewardCacheStr.isBlank()) "" else rewardCacheStr.substring(0, rewardCacheStr.length - 1), if (rewardAdLogStr.isBlank()) "" else rewardAdLogStr.substring(0, rewardAdLogStr.length - 1), "1", bidCacheBuffer, if (rewardLoopCacheStr.isBlank()) "" else rewardLoopCacheStr.substring(0, rewardLoopCacheStr.length - 1), AdpApp.app.packageName
            ).enqueue(IgnoreCallback())
        }
        // This runs after both uploads, also when the second one is switched off.
        recordLog.clear()
    }

    /**
     * Sends only the shown bid, with the other fields empty. The return is non-local because
     * runCatching is inline, so it exits this whole function.
     */
    fun uploadShowLog(showbid: String?) {
        runCatching {
            if (OnlineParams.getOnlineParams("ad_upload_log_enable") == "0") {
                return;
            }
            ServiceFactory.create(AdReportApi::class.java).uploadCacheInfo(
                "0", showbid, "", "", "1", "", "", AdpApp.app.packageName
            ).enqueue(IgnoreCallback())
        }
    }
}
