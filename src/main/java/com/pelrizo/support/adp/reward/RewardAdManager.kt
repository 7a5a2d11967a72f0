/*
 * Keeps one process-wide set of five rewarded-video caches (regular, loop, same-value and two
 * bidding caches), starts their loads and picks which cached ad to show. initData must run first:
 * it builds every cache, keeps the last configured key as a fallback key and starts a main-thread
 * timer that reloads when the regular cache is idle and no enabled ad is current. show merges the
 * caches' entries, ranks them by the value PriceUtil parses from `or`, removes the winner from
 * every cache, wires its callbacks to the caller's AdListener and shows it; with no qualifying
 * entry it loads the fallback key on demand. currentWrapperModel, set on each cached show, feeds
 * getOpenAdInfo, checkLocalVideoInstall and the reload checks.
 */
package com.pelrizo.support.adp.reward

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.baidu.mobads.sdk.api.RewardVideoAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.kwad.sdk.api.KsRewardVideoAd
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.pelrizo.support.ad.baidu.info.BaiduAdInfo
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.ad.base.listener.AdEventCallback
import com.pelrizo.support.ad.business.RewardLoader
import com.pelrizo.support.ad.gdt.info.GdtAdInfo
import com.pelrizo.support.ad.ks.bidding.KsBiddingAd
import com.pelrizo.support.ad.pangolin.info.PangolinAdInfo
import com.pelrizo.support.adp.adinfo.AdItem
import com.pelrizo.support.adp.adinfo.KsAdData
import com.pelrizo.support.adp.adinfo.RewardAdModel
import com.pelrizo.support.adp.adinfo.RewardAdWrapper
import com.pelrizo.support.adp.cache3.RewardCacheManager
import com.pelrizo.support.adp.cache3.SameValueCacheManager
import com.pelrizo.support.adp.config.OpenAdInfo
import com.pelrizo.support.adp.config.RiskSdkFilterModel
import com.pelrizo.support.adp.listener.AdListener
import com.pelrizo.support.adp.filter.AdFilterManager
import com.pelrizo.support.adp.filter.AppInstallChecker
import com.pelrizo.support.adp.reward.model.RewardWrapperModel
import com.pelrizo.support.adp.reward.bid.BidCacheManager
import com.pelrizo.support.adp.reward.bid.RewardCache as RewardBiddingCache
import com.pelrizo.support.adp.reward.cache.RewardCache

object RewardAdManager {


    /**
     * Bound to the main looper, so the periodic cache check and the loads it starts run on the
     * main thread.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())

    @SuppressLint("StaticFieldLeak")
    private var rewardClient: RewardCache? = null

    @SuppressLint("StaticFieldLeak")
    private var rewardLoopClient: RewardCacheManager? = null

    @SuppressLint("StaticFieldLeak")
    private var rewardSameClient: SameValueCacheManager? = null

    @SuppressLint("StaticFieldLeak")
    private var rewardBiddingClient: RewardBiddingCache? = null

    /**
     * Set true by leaveApp and false by back2App; nothing in this object reads it.
     */
    var isBg = false

    @JvmStatic
    var currentWrapperModel: RewardWrapperModel? = null
        private set

    @SuppressLint("StaticFieldLeak")
    private var fSBiddingClient: BidCacheManager? = null

    /**
     * Millisecond time of the last reload started by revealClientCache; starting at 0 lets the
     * first call pass the interval check.
     */
    private var loadTime = 0L

    /**
     * Last element of the configured pk list, taken in initData and used by show as the on-demand
     * fallback key; empty when the list is empty.
     */
    private var revealAdKey = ""

    /**
     * After this every getter returns an empty list and loadAd does nothing until initData builds
     * the caches again.
     */
    fun onDestory() {
        rewardClient?.onDestory()
        rewardBiddingClient?.onDestory()
        fSBiddingClient?.onDestory()
        rewardLoopClient?.onDestory()
        rewardSameClient?.onDestory()

        rewardClient = null
        rewardBiddingClient = null

        fSBiddingClient = null

        rewardLoopClient = null
        rewardSameClient = null
    }

    /**
     * The loop and same-value caches share the second list, and both bidding caches share the
     * third. A throwable while collecting is swallowed, so the map still gets all three keys,
     * possibly with partial lists.
     */
    fun getAllCache(): Map<String, List<AdInfo>> {
        val map = mutableMapOf<String, List<AdInfo>>()
        val rewardAdItems = mutableListOf<AdInfo>()
        val rewardLoopAdItems = mutableListOf<AdInfo>()
        val fsRewardBidAdItems = mutableListOf<AdInfo>()
        try {
            rewardClient?.getRewardWrapper()?.forEach {
                rewardAdItems.add(it.wrapper.adInfo)
            }
            rewardLoopClient?.getRewardWrapper()?.forEach {
                rewardLoopAdItems.add(it.wrapper.adInfo)
            }

            rewardSameClient?.getRewardWrapper()?.forEach {
                rewardLoopAdItems.add(it.wrapper.adInfo)
            }

            rewardBiddingClient?.getRewardWrapper()?.forEach {
                fsRewardBidAdItems.add(it.wrapper.adInfo)
            }

            fSBiddingClient?.adWrapper?.forEach {
                fsRewardBidAdItems.add(it.wrapper.adInfo)
            }
        } catch (_: Throwable) {

        }
        map["常规缓存"] = rewardAdItems
        map["循环缓存"] = rewardLoopAdItems
        map["Bidding缓存"] = fsRewardBidAdItems

        return map
    }

    /**
     * 获取非同价分层缓存列表
     */
    fun getRewardClientWrapper(): List<RewardWrapperModel> {
        return rewardClient?.getRewardWrapper() ?: arrayListOf()
    }

    /**
     * 获取循环缓存列表
     */
    fun getRewardLoopWrapper(): List<RewardWrapperModel> {
        return rewardLoopClient?.getRewardWrapper() ?: arrayListOf()
    }

    /**
     * 获取同价分缓存列表
     */
    fun getRewardSameWrapper(): List<RewardWrapperModel> {
        return rewardSameClient?.getRewardWrapper() ?: arrayListOf()
    }



    /**
     * 获取BiddingWrapper的Wrapper列表
     */
    fun getRewardBidWrapper(): List<RewardWrapperModel> {
        return rewardBiddingClient?.getRewardWrapper() ?: arrayListOf()
    }

    /**
     * 获取FS BiddingWrapper的Wrapper列表
     */
    fun getFSRewardBidWrapper(): List<RewardWrapperModel> {
        return fSBiddingClient?.adWrapper ?: arrayListOf()
    }

    /**
     * 获取额外的优选广告Wrapper
     */
    fun getExtraMixTopFSRewardWrapper(): RewardWrapperModel? {
        // First entry of the FS bidding client's exAllWrapper list, or null when that list is
        // empty or the client is absent.
        return fSBiddingClient?.exAllWrapper?.firstOrNull()
    }

    /**
     * 获取所有缓存中价格最高的广告信息
     */
    fun getTopWrapperAdInfo(): AdInfo? {
        val list = arrayListOf<RewardWrapperModel>()
        list.addAll(rewardClient?.getRewardWrapper() ?: arrayListOf())
        list.addAll(rewardLoopClient?.getRewardWrapper() ?: arrayListOf())
        list.addAll(rewardSameClient?.getRewardWrapper() ?: arrayListOf())
        list.addAll(rewardBiddingClient?.getRewardWrapper() ?: arrayListOf())
        list.addAll(fSBiddingClient?.adWrapper ?: arrayListOf())
        // sortByDescending is stable, so equal values keep cache order: regular, loop, same-value,
        // bidding, FS bidding. Example: values 3.0 then 5.0 put the 5.0 entry first. Unlike
        // getAllWrapperModel, nothing here catches errors.
        if (list.size>1) {
            list.sortByDescending { PriceUtil.parseOr(it.wrapper.adInfo.or) }
        }
        return list.firstOrNull()?.wrapper?.adInfo
    }

    /**
     * 初始化各缓存客户端，最后一个广告位作为兜底广告位
     */
    fun initData(activity: Activity, initCallback: (() -> Unit)? = null) {
        // Copied into a mutable list so removeLast does not touch the config. Example: keys [a, b,
        // c] make c the fallback key, and the regular, loop and same-value caches get [a, b]; an
        // empty list gives "" and empty key lists.
        val adKeys = AdManager.config()?.pk?.toMutableList() ?: mutableListOf()
        revealAdKey = if (adKeys.isNotEmpty()) {
            adKeys.removeLast()
        } else {
            ""
        }
        rewardClient = RewardCache(activity)
        // When the loop cache reports back, its first ad, if it has one, is passed to the bidding cache.
        rewardLoopClient = RewardCacheManager(activity, adKeys, {
            // The bidding client is read when the callback fires, not when it is created; a
            // callback arriving before the assignment below finds it null and does nothing.
            rewardLoopClient?.getRewardWrapper()?.firstOrNull()?.wrapper?.adInfo?.let { rewardBiddingClient?.loopCKload(it) }
        })
        rewardSameClient  = SameValueCacheManager(activity, adKeys)
        rewardBiddingClient = RewardBiddingCache(activity)
        fSBiddingClient = BidCacheManager(activity)
        // initCallback is tied only to the regular cache's init callback, not to the other caches.
        rewardClient?.initWithLoadAd(adKeys, { initCallback?.invoke() })
        rewardBiddingClient?.loadAd()
        fSBiddingClient?.loadAd()
        // Also clears any check already scheduled, so calling initData twice leaves one timer
        // chain.
        startCheckClientCacheTask()
    }

    /**
     * Example: once the current ad closes and its enable becomes false, the next tick with the
     * regular cache idle calls loadAd.
     */
    private fun checkClientCache() {
        if (isLoadingEnd()) {
            if (!(currentWrapperModel?.enable == true)) {
                loadAd()
            }
        }
    }



    /**
     * Type comes from getAdType; pgm and scheme are filled only for the four known SDK ad classes,
     * each through its own adapter built with an empty key. A throwable leaves pgm and scheme as
     * constructed, and with no current entry the result has nulls and type "0".
     */
    fun getOpenAdInfo(): OpenAdInfo {
        val wrapper = currentWrapperModel?.wrapper?.ad
        val openAdInfo = OpenAdInfo(null, null, getAdType(currentWrapperModel))
        try {
            when (wrapper) {
                is TTRewardVideoAd -> {
                    val rewardAdWrapper = RewardAdWrapper(wrapper,  "")
                    openAdInfo.pgm = rewardAdWrapper.getAdBundle(null)
                    openAdInfo.scheme = rewardAdWrapper.getAdScheme()
                }
                is RewardVideoAD -> {
                    val rewardWrapper = RewardAdModel(wrapper,
                        "")
                    openAdInfo.pgm = rewardWrapper.getAdBundle(null)
                    openAdInfo.scheme = rewardWrapper.getAdScheme()
                }
                is KsRewardVideoAd -> {
                    val ksAdData = KsAdData(wrapper, "")
                    openAdInfo.pgm = ksAdData.getAdBundle(null)
                    openAdInfo.scheme = ksAdData.getAdScheme()
                }
                is RewardVideoAd -> {
                    val adItem = AdItem(wrapper, "")
                    openAdInfo.pgm = adItem.getAdBundle(null)
                    openAdInfo.scheme = adItem.adScheme
                }
            }
        } catch (_: Throwable) {
        }
        return openAdInfo
    }

    /**
     * Returns "0" for a null entry, an unknown ad class or any throwable; otherwise the
     * SDK-specific type number as text. The TT branch reads interactionType directly; the others
     * go through adapters built with the entry's adKey.
     */
    private fun getAdType(wrapper: RewardWrapperModel?): String {
        try {
            return if (wrapper == null) {
                "0"
            } else {
                val holder = wrapper.wrapper
                val adKey = wrapper.adKey
                when (holder.ad) {
                    is TTRewardVideoAd -> (holder.ad as TTRewardVideoAd).interactionType.toString()
                    is KsRewardVideoAd -> KsAdData(holder.ad, adKey).getKSAdType().toString()
                    is RewardVideoAD -> RewardAdModel(holder.ad, adKey).gTAdType.toString()
                    is RewardVideoAd -> AdItem(holder.ad, adKey).getBdAdType().toString()
                    else -> "0"
                }
            }
        } catch (_: Throwable) {

        }
        return "0"
    }


    /**
     * The delay is AdConfig.checkCacheTime in seconds, so 30 gives 30000 ms. Removing every
     * pending post first keeps a single self-rescheduling chain even when loadAd calls this
     * repeatedly.
     */
    private fun startCheckClientCacheTask() {
        refreshHandler.removeCallbacksAndMessages(null)
        refreshHandler.postDelayed({
            checkClientCache()
            startCheckClientCacheTask()
        }, AdConfig.checkCacheTime*1000)
    }

    /**
     * 加载广告
     */
    fun loadAd() {
        // Only the regular and the two bidding caches are asked to load here; the loop and
        // same-value caches are not.
        rewardClient?.loadAd()
        rewardBiddingClient?.loadAd()
        fSBiddingClient?.loadAd()
        // Restarting the timer pushes the next automatic check a full interval past this load.
        startCheckClientCacheTask()
    }

    /**
     * 当前广告不可用且距上次加载超过间隔时重新加载
     */
    fun revealClientCache() {
        // Same condition as checkClientCache plus a throttle of AdConfig.revealCacheTime seconds.
        // Example: a value of 10 with the last reload 4 s ago skips the reload.
        if (isLoadingEnd()) {
            if (!(currentWrapperModel?.enable == true) && System.currentTimeMillis()-loadTime > AdConfig.revealCacheTime*1000) {
                loadAd()
                loadTime = System.currentTimeMillis()
            }
        }
    }

    fun leaveApp() {
        isBg = true
        // Forwards the background switch to the loop cache only.
        rewardLoopClient?.isBg()
    }

    fun back2App() {
        isBg = false
        rewardLoopClient?.isForce()
    }

    /**
     * 广告是否加载完毕
     */
    private fun isLoadingEnd(): Boolean {
        // Also true when the regular cache does not exist, before initData or after onDestory.
        return rewardClient?.isLoading?.not() ?: true
    }

    /**
     * 是否能立即显示
     */
    fun isCanShow(): Boolean {
        // Only the regular cache is checked, so this is false just while that cache is empty and
        // still loading. True with no entries means show will fall back to the fallback key.
        if (rewardClient?.getRewardWrapper()?.isNotEmpty() == true) {
            return true
        }
        return isLoadingEnd()
    }


    /**
     * Skipped entirely while the regular cache is loading or when config is null. Entries are only
     * disabled, never re-enabled or removed, so show can still pick one later.
     */
    fun filterSDKCache(config: RiskSdkFilterModel?) {
        if (rewardClient?.isLoading == true) {
            return
        }
        config?:return
        rewardClient?.getRewardWrapper()?.forEach {
            filterSDK(it,config)
        }
        rewardBiddingClient?.getRewardWrapper()?.forEach {
            filterSDK(it,config)
        }
        fSBiddingClient?.adWrapper?.forEach {
            filterSDK(it,config)
        }
        rewardLoopClient?.getRewardWrapper()?.forEach {
            filterSDK(it,config)
        }
        rewardSameClient?.getRewardWrapper()?.forEach {
            filterSDK(it,config)
        }
    }

    /**
     * A flag equal to "1" disables entries whose adInfo is that SDK's class; any other flag value
     * or adInfo class leaves enable unchanged.
     */
    private fun filterSDK(wrapper: RewardWrapperModel,config: RiskSdkFilterModel) {
        val ad = wrapper.wrapper.adInfo
        when(ad) {
            is PangolinAdInfo -> {
                if (config.tt == "1") {
                    wrapper.enable = false
                }
            }
            is GdtAdInfo -> {
                if (config.gt == "1") {
                    wrapper.enable = false
                }
            }
            is KsBiddingAd -> {
                if (config.ks == "1") {
                    wrapper.enable = false
                }
            }
            is BaiduAdInfo -> {
                if (config.bd == "1") {
                    wrapper.enable = false
                }
            }

        }
    }

    /**
     * Same merge and ordering as getTopWrapperAdInfo, but a throwable is swallowed and whatever
     * was gathered so far is returned.
     */
    fun getAllWrapperModel(): List<RewardWrapperModel> {
        val list = mutableListOf<RewardWrapperModel>()
        try {
            list.addAll(rewardClient?.getRewardWrapper() ?: arrayListOf())
            list.addAll(rewardLoopClient?.getRewardWrapper() ?: arrayListOf())
            list.addAll(rewardSameClient?.getRewardWrapper() ?: arrayListOf())
            list.addAll(rewardBiddingClient?.getRewardWrapper() ?: arrayListOf())
            list.addAll(fSBiddingClient?.adWrapper ?: arrayListOf())
            if (list.size>1) {
                list.sortByDescending { PriceUtil.parseOr(it.wrapper.adInfo.or) }
            }
        } catch (_: Throwable) {
        }
        return list
    }

    /**
     * 直接显示广告
     */
    fun show(activity: Activity, listener: AdListener, reward: (rewardI: RewardWrapperModel?) -> Unit) {
        AdFilterManager.updateFilterAdnPmt()
        // Regular, loop and same-value entries are merged and ranked first, before any bidding
        // entry is considered.
        val wapperList = mutableListOf<RewardWrapperModel>()
        wapperList.addAll(rewardClient?.getRewardWrapper() ?: arrayListOf())
        wapperList.addAll(rewardLoopClient?.getRewardWrapper() ?: arrayListOf())
        wapperList.addAll(rewardSameClient?.getRewardWrapper() ?: arrayListOf())
        if (wapperList.size>1) {
            wapperList.sortByDescending { PriceUtil.parseOr(it.wrapper.adInfo.or) }
        }
        // Only the top entry of each bidding cache competes. With no other entries it needs a
        // parseOrPrice value above AdConfig.revealValueBiddingSt (a null `or` is parsed as "").
        // Example: threshold 10 and value 8 is dropped when the list is empty but added when it is
        // not.
        val mixBiddingW = rewardBiddingClient?.getRewardWrapper()?.firstOrNull()
        if (mixBiddingW != null) {
            if (wapperList.isEmpty()) {
                val oor = PriceUtil.parseOrPrice(mixBiddingW.wrapper.adInfo.or ?: "")
                if (oor > AdConfig.revealValueBiddingSt) {
                    wapperList.add(mixBiddingW)
                }
            } else {
                wapperList.add(mixBiddingW)
            }
        }
        // Same rule, so if the bidding entry above was added the list is no longer empty and this
        // entry skips the threshold.
        val aBiddingAd = fSBiddingClient?.adWrapper?.firstOrNull()
        if (aBiddingAd != null) {
            if (wapperList.isEmpty()) {
                val oor = PriceUtil.parseOrPrice(aBiddingAd.wrapper.adInfo.or ?: "")
                if (oor > AdConfig.revealValueBiddingSt) {
                    wapperList.add(aBiddingAd)
                }
            } else {
                wapperList.add(aBiddingAd)
            }
        }
        // Re-sorted so the bidding entries compete with the cached ones on the same value.
        if (wapperList.size>1) {
            wapperList.sortByDescending { PriceUtil.parseOr(it.wrapper.adInfo.or) }
        }
        if (wapperList.isNotEmpty()) {
            // The runner-up, null when only one entry qualified, goes to the bidding caches'
            // reporting removals alongside the winner.
            val rewardWrapper = wapperList.removeFirst()
            var rewardSecondWrapper: RewardWrapperModel? = null
            if (wapperList.isNotEmpty()) {
                rewardSecondWrapper = wapperList.removeFirst()
            }
            // The winner's source cache is not tracked here, so every cache is asked to remove it.
            rewardClient?.removeCacheReward(rewardWrapper)
            rewardBiddingClient?.removeCacheRewardWithReport(rewardWrapper,rewardSecondWrapper)
            fSBiddingClient?.removeCacheAdWithReport(rewardWrapper, rewardSecondWrapper)
            rewardLoopClient?.removeCacheReward(rewardWrapper)
            rewardSameClient?.removeCacheReward(rewardWrapper)

            // Set before showing so getOpenAdInfo and checkLocalVideoInstall see this ad during
            // playback.
            currentWrapperModel = rewardWrapper
            // Slot and `or` joined by an underscore; slot s1 with a null `or` gives "s1_".
            AdLogReporter.uploadShowLog("${rewardWrapper.wrapper.adInfo.adSlot}_${rewardWrapper.wrapper.adInfo.or?:""}")
            rewardWrapper.wrapper.setListener(object : AdEventCallback {
                override fun onShow() {
                    AdLogReporter.reportAdMaterial(AdMaterialEvent.SHOW,rewardWrapper.wrapper)
                    listener.onShow()
                }
                override fun onVideoComplete() {
                    listener.onComplete()
                }

                override fun onSuccess() {
                    listener.onSuccess()
                }

                override fun onSkippedVideo() {
                    listener.onSkippedVideo()
                }

                override fun onVideoBarClick() {
                    AdLogReporter.reportAdMaterial(AdMaterialEvent.CLICK,rewardWrapper.wrapper)
                    listener.onVideoBarClick()
                }

                override fun onLoaded(ad: AdInfo) {
                    listener.onLoaded(ad)
                }

                override fun onClose(ad: AdInfo) {
                    rewardWrapper.enable = false
                    listener.onClose(ad)
                    loadAd()
                    // Destroys the wrapper of currentWrapperModel as read at close time, after the
                    // reload has been started.
                    currentWrapperModel?.wrapper?.destroy()
                }

                override fun onError(code: Int, msg: String) {
                    // An error disables the entry but, unlike close, starts no reload and destroys
                    // nothing.
                    rewardWrapper.enable = false
                    listener.onError(msg)
                }
            })
            rewardWrapper.wrapper.show(activity)
            // Invoked right after show is called, not when a reward is earned.
            reward.invoke(rewardWrapper)
            return
        }
        // Fallback path: the loaded ad is not put in any cache and currentWrapperModel is not
        // updated.
        RewardLoader(activity).loadAdByKey(revealAdKey) { result ->
            if (result != null) {
                result.setListener(object : AdEventCallback {
                    override fun onShow() {
                        AdLogReporter.reportAdMaterial(AdMaterialEvent.SHOW,result)
                        listener.onShow()
                    }
                    override fun onVideoComplete() {
                        listener.onComplete()
                    }

                    override fun onSuccess() {
                        listener.onSuccess()
                    }

                    override fun onSkippedVideo() {
                        listener.onSkippedVideo()
                    }

                    override fun onVideoBarClick() {
                        AdLogReporter.reportAdMaterial(AdMaterialEvent.CLICK,result)
                        listener.onVideoBarClick()
                    }

                    override fun onLoaded(ad: AdInfo) {
                        // The PRE material report is sent only on this fallback path.
                        AdLogReporter.reportAdMaterial(AdMaterialEvent.PRE,result)
                        listener.onLoaded(ad)
                    }

                    override fun onClose(ad: AdInfo) {
                        listener.onClose(ad)
                        loadAd()
                        result.destroy()
                    }

                    override fun onError(code: Int, msg: String) {
                        listener.onError(msg)
                    }
                })
                // listener.onLoaded is called directly here, before show, in addition to any
                // onLoaded callback from the ad.
                listener.onLoaded(result.adInfo)
                // A fresh wrapper stamped with the current time is passed to the caller.
                reward.invoke(RewardWrapperModel(result,result.adInfo.adKey, System.currentTimeMillis()))
                result.show(activity)
            } else {
                // With nothing loaded, a throttled reload may start and the caller gets null.
                revealClientCache()
                reward.invoke(null)
            }
        }
    }

    /**
     * @param appointWrapper RewardWrapperModel 指定的广告缓存，没有指定就显示缓存中价格最高的广告
     */
    fun showMix(activity: Activity,
                appointWrapper: RewardWrapperModel? = null,
                listener: AdListener,
                reward: (rewardI: RewardWrapperModel?) -> Unit) {
        // A given entry goes through showAppoint's checks; otherwise the ranked selection in show
        // is used.
        if (appointWrapper != null) {
            showAppoint(activity, appointWrapper, listener, reward)
        } else {
            show(activity, listener,reward)
        }
    }

    fun showAppoint(activity: Activity,
                    rewardInstance: RewardWrapperModel,
                    listener: AdListener, reward: (rewardI: RewardWrapperModel?) -> Unit) {
        AdFilterManager.updateFilterAdnPmt()
        // Age in whole seconds: an entry cached 125000 ms ago is 125 s old and is rejected if that
        // exceeds AdConfig.rewardCacheTimeOut.
        val rewardAdCostTime = (System.currentTimeMillis()-rewardInstance.cacheTime)/1000
        if (!rewardInstance.wrapper.isValid() || rewardAdCostTime > AdConfig.rewardCacheTimeOut || !rewardInstance.enable) {
            // A rejected entry yields null with no listener call, no removal from the caches and
            // no fallback load.
            reward.invoke(null)
            return
        }
        rewardClient?.removeCacheReward(rewardInstance)
        // No runner-up is passed, since no ranking happened.
        rewardBiddingClient?.removeCacheRewardWithReport(rewardInstance,null)
        fSBiddingClient?.removeCacheAdWithReport(rewardInstance, null)
        rewardLoopClient?.removeCacheReward(rewardInstance)
        rewardSameClient?.removeCacheReward(rewardInstance)

        currentWrapperModel = rewardInstance
        AdLogReporter.uploadShowLog("${rewardInstance.wrapper.adInfo.adSlot}_${rewardInstance.wrapper.adInfo.or?:""}")
        rewardInstance.wrapper.setListener(object : AdEventCallback {
            override fun onShow() {
                AdLogReporter.reportAdMaterial(AdMaterialEvent.SHOW,rewardInstance.wrapper)
                listener.onShow()
            }
            override fun onVideoComplete() {
                listener.onComplete()
            }

            override fun onSuccess() {
                listener.onSuccess()
            }

            override fun onSkippedVideo() {
                listener.onSkippedVideo()
            }

            override fun onVideoBarClick() {
                AdLogReporter.reportAdMaterial(AdMaterialEvent.CLICK,rewardInstance.wrapper)
                listener.onVideoBarClick()
            }

            override fun onLoaded(ad: AdInfo) {
                listener.onLoaded(ad)
            }

            override fun onClose(ad: AdInfo) {
                rewardInstance.enable = false
                listener.onClose(ad)
                loadAd()
                currentWrapperModel?.wrapper?.destroy()
            }

            override fun onError(code: Int, msg: String) {
                rewardInstance.enable = false
                listener.onError(msg)
            }
        })
        rewardInstance.wrapper.show(activity)
        reward.invoke(rewardInstance)
    }

    /**
     * Only TT ads are checked, using the package read through the adapter; a blank package or any
     * other ad class gives false.
     */
    fun checkLocalVideoInstall(): Boolean {
        val result = currentWrapperModel?.wrapper?.ad
        var isInstalled = false
        if (result is TTRewardVideoAd) {
            val adBundle = RewardAdWrapper(
                currentWrapperModel?.wrapper?.ad,
                ""
            ).getAdBundle(null)
            if (adBundle.isNotBlank()) {
                isInstalled = AppInstallChecker.isAppInstalled(adBundle)
            }
        }
        return isInstalled
    }

}
