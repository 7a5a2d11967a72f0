/*
 * Decides whether to offer a reward task for installing an advertised app, shows the matching
 * reward ad, and reads back how long that app was used. A query collects the Baidu reward ads
 * whose app is not installed and encodes them as URL-encoded JSON, trimmed by an online setting.
 * It sends them to the server and matches the returned package to one local ad. The dialog helpers
 * run that query with internal set to 0 and fall back to a fixed answer when it yields nothing.
 * Usage access and foreground time are checked only while the online permission switch allows it;
 * otherwise fixed defaults are returned.
 */
package com.pelrizo.happlaylet.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.pelrizo.happlaylet.CustomApplication
import com.pelrizo.happlaylet.drama.ApiReward
import com.pelrizo.happlaylet.model.PromAdInfo
import com.pelrizo.happlaylet.settings.RemoteConfig
import com.pelrizo.happlaylet.task.RewardArgs
import com.pelrizo.happlaylet.task.RewardNsDialog
import com.pelrizo.happlaylet.task.TaskInfo
import com.pelrizo.happlaylet.task.TaskNsDialog
import com.pelrizo.support.ad.baidu.info.BaiduAdInfo
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.adp.listener.AdListener
import com.pelrizo.support.adp.reward.RewardAdManager
import com.pelrizo.support.adp.reward.model.RewardWrapperModel
import com.pelrizo.support.data.ServiceFactory
import com.pelrizo.support.utils.utils.DeviceUtils
import java.net.URLEncoder
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * 推广活动管理器
 */
object NsPromotionManager : CoroutineScope {

    private val gson = Gson()

    /**
     * launch calls in this object run in this MainScope, so its coroutines start on the main
     * dispatcher.
     */
    private val scope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Runs the query over every cached ad, not a given list, and passes internal as 0 where the
     * public queries default to 1. The callback gets null on any failure or when nothing matches.
     */
    private fun checkAppointAd(type: Int, callback: (ZaCCTranModel?) -> Unit) {

        launch {
            val tranModel = queryCcTranAuto(type, 0)
            // The callback is posted as a separate main-thread coroutine after the query returns.
            launch(Dispatchers.Main) {
                callback.invoke(tranModel)
            }
        }
    }

    /**
     * Fire-and-forget: every error from creating the API or sending the report is swallowed, and
     * the caller learns nothing about the outcome.
     */
    fun reportPromData(adSkipDur: Int, type: Int, totalDur: String?, readRate: String?, prepareDur: String?, adPlayDur: String?, valueStr: String) {
        launch {
            try {
                val api = ServiceFactory.create(ApiReward::class.java)
                // zgCpc is whatever the last successful query stored, or null if none has stored
                // one yet.
                api.reportData(type, totalDur, readRate, prepareDur, adPlayDur, adSkipDur, zgCpc, valueStr)
            } catch (e: Throwable) {
                // ignore
            }
        }
    }

    /**
     * 编码广告记录/限制自动上传广告上报个数
     */
    private fun encodeInfos(adList: List<PromAdInfo>): String? {

        // An empty list gives null, and the callers then return null before making any request.
        if (adList.isEmpty()) return null

        // With "1", only the first record is sent. With "2", only the first record whose actUrl is
        // "1" is sent. Any other value sends the whole list.
        val limitType = RemoteConfig.getOnlineParams("act_prom_ns_limit_type")
        if (limitType == "1" || limitType == "2") {

            // Both picks are made in one pass; each keeps its first hit and is never replaced.
            var first: PromAdInfo? = null
            var firstKeyAd: PromAdInfo? = null

            adList.forEach {
                if (first == null) {
                    first = it
                }
                if (firstKeyAd == null) {
                    if (it.actUrl.equals("1")) {
                        firstKeyAd = it
                    }
                }
            }

            val temp = ArrayList<PromAdInfo>()
            if (limitType == "1") {
                first?.let { temp.add(it) }
            }

            if (limitType == "2") {
                firstKeyAd?.let { temp.add(it) }
            }

            // With limit "2", records whose actUrl values are "0","1","1" send only the second
            // one. If none is "1", null is returned and no request is made.
            return if (temp.isEmpty()) null else URLEncoder.encode(gson.toJson(temp), "UTF-8")
        }

        return URLEncoder.encode(gson.toJson(adList), "UTF-8")
    }

    /**
     * Readable anywhere but written only by the two query methods. A blank value in a response
     * leaves the previous one in place.
     */
    var zgCpc: String? = null
        private set

    /** The app's channel, sent with the promotion's claims and steps. */
    val channel: String
        get() = DeviceUtils.getChannel(CustomApplication.getApplication())

    /**
     * These texts may be null, and the dialogs then use built-in text; a blank but non-null value
     * is shown as it is.
     */
    private fun attentionText() = RemoteConfig.getOnlineParams("act_prom_ns_atten")

    private fun tipText() = RemoteConfig.getOnlineParams("act_prom_ns_tip")

    /**
     * 收集未安装应用的效果广告信息
     */
    private fun collectUninstalledInfos(): List<RewardInfoModel> {
        // Scans every wrapper RewardAdManager holds. Only Baidu ads with a non-blank package name
        // that is not installed on the device are kept.
        val infoList = arrayListOf<RewardInfoModel>()
        for (wrapModel in RewardAdManager.getAllWrapperModel()) {
            val ad = wrapModel.wrapper.adInfo
            if (ad is BaiduAdInfo) {
                val adData = ad.adData
                val act = adData?.packageName ?: ""
                val title = adData?.actUrl ?: ""
                // A fresh 32-character hex id (a UUID without dashes) is made for each ad, so the
                // same ad gets a new id on every call.
                val desc = UUID.randomUUID().toString().replace("-", "")

                // 如果不是已安装的应用/需要发送的应用
                if (act.isNotBlank() && !AppListUploader.isAppInstalled(CustomApplication.getApplication(), act)) {
                    infoList.add(RewardInfoModel(act, title, desc, wrapModel))
                }
            }
        }
        return infoList
    }

    /**
     * 收集广告信息
     */
    private fun collectInfos(list: List<RewardWrapperModel>): List<RewardInfoModel> {
        // Uses the same filter as collectUninstalledInfos, but over the caller's list instead of
        // every cached ad.
        val infoList = arrayListOf<RewardInfoModel>()
        for (wrapModel in list) {
            val ad = wrapModel.wrapper.adInfo
            if (ad is BaiduAdInfo) {
                val adData = ad.adData
                val act = adData?.packageName ?: ""
                val title = adData?.actUrl ?: ""
                val desc = UUID.randomUUID().toString().replace("-", "")

                // 如果不是已安装的应用/需要发送的应用
                if (act.isNotBlank() && !AppListUploader.isAppInstalled(CustomApplication.getApplication(), act)) {
                    infoList.add(RewardInfoModel(act, title, desc, wrapModel))
                }
            }
        }
        return infoList
    }

    /**
     * 推广活动转化开关查询,从给定的广告列表中查询指定的推广活动包名
     */
    suspend fun queryCcTranFor(type: Int, list: List<RewardWrapperModel>, internal: Int = 1): ZaCCTranModel? {

        // Every failure, from the request to the parsing, ends in null, so callers cannot tell an
        // error from "no task".
        try {
            val infoList = collectInfos(list)
            val recordList = infoList.map { model ->
                PromAdInfo(model.rewardModel.wrapper.adInfo.adSlot, model.gid, model.packageName, model.actUrl)
            }

            val adParam = encodeInfos(recordList) ?: return null
            val api = ServiceFactory.create(ApiReward::class.java)
            val baseResponse = api.fetchPromTask(adParam, type, internal)
            val promTaskBody = baseResponse?.data

            // The response counts only when it has data and its package info names a non-blank
            // package.
            if (promTaskBody != null && promTaskBody.packageInfo?.packageName.isNullOrBlank().not()) {

                if (promTaskBody.zgCpc.isNullOrBlank().not()) {
                    zgCpc = promTaskBody.zgCpc
                }

                val packInfo = promTaskBody.packageInfo!!
                val rPackageName = packInfo.packageName
                var targetAd: RewardWrapperModel? = null

                for (info in infoList) {
                    // The response's gid and package name are compared with the entry's. The loop does
                    // not stop, so if several entries match, the last one wins.
                    if (packInfo.gid == info.gid && rPackageName == info.packageName) {
                        targetAd = info.rewardModel
                    }
                }

                // The server's gid and package name must both equal those of a collected entry.
                // Otherwise, there is no ad to show, and the result is null.
                if (targetAd == null) return null
                // Install state is checked again after the network round trip; an app installed in
                // the meantime gives null.
                val needInstalled = if (rPackageName.isNullOrBlank()) true else AppListUploader.isAppInstalled(CustomApplication.getApplication(), rPackageName)
                if (needInstalled) {
                    return null
                }

                // The result bundles the response body, its package info, and the local ad wrapper
                // that the caller will show.
                return ZaCCTranModel(promTaskBody, packInfo, targetAd)
            }

            return null
        } catch (e: Throwable) {
            // ignore
        }
        return null
    }

    /**
     * 推广活动转化开关查询,从全部广告中查询指定的推广活动包名
     */
    suspend fun queryCcTranAuto(type: Int, internal: Int = 1): ZaCCTranModel? {

        // Same flow as queryCcTranFor, but over every cached uninstalled ad. The same rules apply:
        // entries are matched on gid and package name, the last match wins, and zgCpc is stored.
        try {
            val infoList = collectUninstalledInfos()
            val recordList = infoList.map { model ->
                PromAdInfo(model.rewardModel.wrapper.adInfo.adSlot, model.gid, model.packageName, model.actUrl)
            }

            val adParam = encodeInfos(recordList) ?: return null
            val api = ServiceFactory.create(ApiReward::class.java)
            val baseResponse = api.fetchPromTask(adParam, type, internal)
            val promTaskBody = baseResponse?.data

            if (promTaskBody != null && promTaskBody.packageInfo?.packageName.isNullOrBlank().not()) {

                if (promTaskBody.zgCpc.isNullOrBlank().not()) {
                    zgCpc = promTaskBody.zgCpc
                }

                val packInfo = promTaskBody.packageInfo!!
                val rPackageName = packInfo.packageName
                var targetAd: RewardWrapperModel? = null

                for (info in infoList) {
                    if (packInfo.gid == info.gid && rPackageName == info.packageName) {
                        targetAd = info.rewardModel
                    }
                }

                if (targetAd == null) return null
                val needInstalled = if (rPackageName.isNullOrBlank()) true else AppListUploader.isAppInstalled(CustomApplication.getApplication(), rPackageName)
                if (needInstalled) {
                    return null
                }

                return ZaCCTranModel(promTaskBody, packInfo, targetAd)
            }

            return null
        } catch (e: Throwable) {
            // ignore
        }
        return null
    }

    /**
     * 推广活动转化开关查询,从给定的广告列表中查询,结果在主线程回调
     */
    fun fetchCcTranFor(type: Int, listWrapper: List<RewardWrapperModel>, callback: ((model: ZaCCTranModel?) -> Unit)) {

        // The query runs with the default internal value of 1. The callback then runs on the main
        // thread.
        launch {
            val model = queryCcTranFor(type, listWrapper)
            launch(Dispatchers.Main) {
                callback.invoke(model)
            }
        }
    }

    /**
     * All listener events are ignored. Only the trailing callback's wrapper is used, and a null
     * wrapper gives a null ad.
     */
    private fun showAppointAd(fragmentActivity: FragmentActivity, wrapperModel: RewardWrapperModel, callback: ((ad: AdInfo?) -> Unit)) {
        RewardAdManager.showAppoint(fragmentActivity, wrapperModel, object : AdListener {
            override fun onVideoBarClick() {
            }

            override fun onComplete() {
            }

            override fun onLoaded(ad: AdInfo) {
            }

            override fun onShow() {
            }

            override fun onError(msg: String) {
            }

            override fun onClose(ad: AdInfo) {
            }

            override fun onSkippedVideo() {
            }

            override fun onSuccess() {
            }

        }) {
            val ad = it?.wrapper?.adInfo
            callback.invoke(ad)
        }
    }

    // 展示指定的激励广告,返回展示的广告(只恢复一次)
    suspend fun awaitAppointAd(fragmentActivity: FragmentActivity, wrapperModel: RewardWrapperModel): AdInfo? = suspendCoroutine { continuation ->
        var disposed = true
        // A continuation may be resumed only once, so later calls from showAppoint are dropped
        // here instead of resuming it twice, which would throw.
        showAppointAd(fragmentActivity, wrapperModel) {
            if (disposed) {
                continuation.resume(it)
            }
            // After the first call, the flag stays false, and every later result is ignored.
            disposed = false
        }
    }

    /**
     * The service is looked up by its literal name, which is why the lint check is suppressed.
     */
    @SuppressLint("WrongConstant")
    fun hasUsageAccess(context: Context): Boolean {

        // When the online switch is off, access is reported as granted so that callers skip the
        // permission step.
        if (!isPermissionEnabled()) return true

        val appOpsManager = context.getSystemService("appops") as AppOpsManager
        val state =
            appOpsManager.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), context.packageName)

        // Only MODE_ALLOWED counts as access; MODE_DEFAULT and every other mode return false.
        return state == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Experience time in seconds: 30 when the setting is blank or not an integer, e.g. "45" gives
     * 45 and "abc" gives 30.
     */
    fun expDuring(): Int {
        return try {
            val str = RemoteConfig.getOnlineParams("act_prom_ns_exp_during")
            if (str.isNullOrBlank()) {
                30
            } else {
                str.toInt()
            }
        } catch (e: Throwable) {
            // ignore
            30
        }
    }

    /**
     * Returns seconds in the foreground between the two timestamps, e.g. 45500 ms gives 45. It
     * returns -1 when the switch is off, the SDK is below 22, no entry matches, or any call
     * throws.
     */
    @SuppressLint("WrongConstant")
    fun usageTimeInForeground(context: Context, packageName: String, beginTime: Long, endTime: Long): Long {
        if (!isPermissionEnabled()) return -1
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return -1
            val usageStatsManager = context.getSystemService("usagestats") as UsageStatsManager
            // INTERVAL_BEST lets the system choose the bucket size, and only the first entry that
            // matches the package is used, without summing later ones.
            val states = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, beginTime, endTime)
            states.forEach {
                if (it.packageName == packageName) {
                    return it.totalTimeInForeground / 1000
                }
            }
        } catch (e: Throwable) {
            // ignore
        }
        return -1
    }

    /**
     * Missing or blank config counts as enabled, as does any error. Otherwise, only the exact
     * value "1" enables it.
     */
    fun isPermissionEnabled(): Boolean {
        try {
            val str = RemoteConfig.getOnlineParams("act_prom_ns_pp_permission_enable")
            if (str.isNullOrBlank()) {
                return true
            } else {
                return str == "1"
            }
        } catch (e: Throwable) {
            // ignore
        }
        return true
    }

    /**
     * The settings page is opened for this app first. If that start throws, it is retried without
     * the package URI, and this second try is not wrapped, so its exception reaches the caller.
     */
    fun openUsageAccessSettingsFromActivity(context: Activity) {
        val intent = Intent()
        intent.action = Settings.ACTION_USAGE_ACCESS_SETTINGS
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse("package:" + context.packageName)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // 带包名打开失败时,不带包名再次打开
            intent.data = null
            context.startActivity(intent)
        }
    }

    /**
     * Same as the Activity variant. NEW_TASK lets it start from a context that is not an Activity.
     */
    fun openUsageAccessSettings(context: Context) {
        val intent = Intent()
        intent.action = Settings.ACTION_USAGE_ACCESS_SETTINGS
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse("package:" + context.packageName)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // 带包名打开失败时,不带包名再次打开
            intent.data = null
            context.startActivity(intent)
        }
    }

    fun showTaskNsDialog(activity: FragmentActivity, callback: ((next: Boolean) -> Unit)) {

        // Type 1 is the task dialog. The amount shown comes from the ccEnable field of the matched
        // response.
        checkAppointAd(1) {

            if (it != null) {
                // The title embeds expDuring(), e.g. the default gives 30 seconds.
                val userShowTitle = "注册体验${expDuring()}秒，返回领奖"
                val sHint =
                    attentionText() ?: "提示：请耐心等待app下载并安装完成再关闭广告，可以更快速的获得奖励"
                val tips = tipText() ?: "成功下载广告中的App才能领取奖励"
                val info = TaskInfo(it.ccEnable.cashNum, "恭喜获得惊喜福袋", "下载安装广告中的App", userShowTitle, sHint, tips)
                TaskNsDialog.show(info, activity, callback)
            } else {
                // With no matching task, the caller gets false here, while the reward dialog's
                // fallback gives true.
                callback.invoke(false)
            }
        }
    }

    fun showRewardNsDialog(activity: FragmentActivity, location: String?, callback: ((next: Boolean) -> Unit)) {

        // Type 2 is the reward dialog. The location is passed to the dialog as it is, and may be
        // null.
        checkAppointAd(2) {

            if (it != null) {
                val sHint =
                    attentionText() ?: "提示：请耐心等待app下载并安装完成再关闭广告，可以更快速的获得奖励"
                val tips = tipText() ?: "成功下载广告中的App才能领取奖励"
                val args = RewardArgs(location, "恭喜获得惊喜福袋", "下载安装广告中的App", "注册体验${expDuring()}秒，返回领奖", sHint, tips)

                RewardNsDialog.show(args, activity, callback)
            } else {
                // With no matching task, the caller gets true so it can go on; the task dialog's
                // fallback is false.
                callback.invoke(true)
            }
        }
    }
}
