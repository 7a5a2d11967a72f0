package com.pelrizo.support.ad.base

import android.app.Application
import com.google.gson.JsonObject
import com.pelrizo.support.ad.base.config.AdnRegistry
import com.pelrizo.support.ad.base.config.ConfigManager
import com.pelrizo.support.ad.base.fuse.CircuitBreaker
import com.pelrizo.support.ad.base.m.AdLoadListener
import com.pelrizo.support.ad.base.m.AdLoadTask
import com.pelrizo.support.ad.base.m.AdRequestConfig
import com.pelrizo.support.ad.base.model.AdGroup
import com.pelrizo.support.ad.base.event.AdUtils
import com.pelrizo.support.ad.base.model.AdConfig as ServerAdConfig
import com.pelrizo.support.ad.base.model.AppInfoModel
import com.pelrizo.support.ad.base.provider.AdPlatformProvider
import com.pelrizo.support.ad.business.mantle.MantleManager
import com.pelrizo.support.utils.utils.DebugFlags
import java.util.concurrent.Executors

/**
 * The ad library's hub: the host's [AdConfig], the ad platforms, the server's ad and app configs
 * ([ConfigManager]), the fuse, and the loading of ad groups by key.
 */
object AdManager {
    /**
     * Null until init. getConfig, and everything that reads through it, throws before then.
     */
    private var sdkConfig: AdConfig? = null
    private val platforms = ArrayList<AdPlatformProvider>()
    private val configManager = ConfigManager()
    private val fuse = CircuitBreaker()
    /**
     * At most three loads of ad groups run at once, and further ones wait in the queue.
     */
    private val executor = Executors.newFixedThreadPool(3)
    private val registry = AdnRegistry()
    private var winner: AdInfo? = null

    /**
     * True when the app runs against its test servers (launch state 2).
     */
    @JvmStatic
    var switchNetwork = false

    @JvmStatic
    val isDebug: Boolean
        get() = DebugFlags.isDebug

    /**
     * Which ad keys each network serves, by the server's ad config.
     */
    val adTypes = AdTypes()

    /**
     * The slot last handed to each network.
     */
    val loaders = AdSlots()

    @JvmStatic
    fun init(config: AdConfig) {
        // Stored first, because getConfig throws until this is set.
        sdkConfig = config
        configManager.refresh()
    }

    /**
     * Starts the platform's SDK, unless the host filters the platform out.
     */
    @JvmStatic
    fun addPlatform(provider: AdPlatformProvider) {
        // Before init, getConfig throws. That is swallowed here, and no platform is filtered out.
        val filtered = runCatching { getConfig().filteredPlatformsProvider() }.getOrDefault(emptyList())
        // A second provider for the same AdPlatform is ignored, even when its class differs, and
        // the first one stays.
        if (filtered.contains(provider.javaClass) || platforms.any { it.platform == provider.platform }) return
        // Init runs before the add, so a provider whose init throws is never added.
        provider.init(getContext())
        platforms.add(provider)
    }

    @JvmStatic
    fun getConfig(): AdConfig = sdkConfig ?: throw IllegalStateException("AdManager.init has not run")

    @JvmStatic
    fun getContext(): Application = getConfig().application

    /**
     * The server's ad config, null until fetched or read from the cache.
     */
    @JvmStatic
    fun config(): ServerAdConfig? = configManager.adConfig?.config

    @JvmStatic
    fun state(): ConfigManager = configManager

    @JvmStatic
    fun appInfo(): AppInfoModel? = configManager.appConfig?.config?.appInfo

    @JvmStatic
    fun circuitBreaker(): CircuitBreaker = fuse

    @JvmStatic
    fun getMantle(): MantleManager = MantleManager

    /**
     * Builds the slot of one server item through the platform that serves its adSlot, or null when no added
     * platform does.
     */
    internal fun createAdInfo(adKey: String, item: JsonObject): AdInfo? {
        // An item without an adSlot gives null.
        val slot = item.get("adSlot")?.asString ?: return null
        // Without a pmt, no AdnPmType value matches, so the item is not blocked.
        if (registry.isBlocked(slot, item.get("pmt")?.asString ?: "")) return null
        // The slot text is matched against AdPlatform.value, e.g. "tt" for PANGlE.
        return platforms.firstOrNull { it.platform.value == slot }?.createAdInfo(adKey, item)
    }

    /**
     * Fetches the ad groups of [ids] in the background; the listener is told on the main thread.
     */
    @JvmStatic
    fun load(ids: Array<String>, listener: AdLoadListener) {
        // Returns at once, because the pool runs the task.
        executor.execute(AdLoadTask(ids, listener) {})
    }

    /**
     * Like [load], with the groups (none on failure) handed to [onResult]; after the config's timeout the groups
     * are given up on and [onResult] gets none.
     */
    @JvmStatic
    fun loadAdByKeys(keys: Array<String>, onResult: (List<AdGroup>) -> Unit, config: AdRequestConfig) {
        // Only the first answer, from either the timeout or the listener, reaches onResult. Later
        // answers are dropped.
        var answered = false
        val answer = { groups: List<AdGroup> ->
            if (!answered) {
                answered = true
                onResult(groups)
            }
        }
        // This post is never removed. When the load answers first, it still fires later and is
        // ignored.
        AdUtils.getHandler().postDelayed({ answer(emptyList()) }, config.timeoutMillis)
        load(keys, object : AdLoadListener {
            override fun onLoadEmpty() = answer(emptyList())

            // A failure is answered as an empty list, so onResult cannot tell it apart from no ads
            // or a timeout.
            override fun onLoadFailed(ids: Array<out String?>, message: String?, throwable: Throwable?) = answer(emptyList())

            override fun onLoadSuccessful(ad: MutableList<AdGroup>) = answer(ad)
        })
    }

    /**
     * The networks' platforms and the formats the server blocks.
     */
    @JvmStatic
    fun adnRegistry(): AdnRegistry = registry

    /**
     * The slot that won the latest auction, which losing bids report as their winner.
     */
    @JvmStatic
    fun biddingWinner(): AdInfo? = winner

    @JvmStatic
    fun setBiddingWinner(ad: AdInfo?) {
        winner = ad
    }

    /**
     * adnt codes of the networks: 2 GDT, 3 Toutiao (Pangle), 4 Kuaishou, 5 GroMore, 6 Baidu, 7 bd.
     */
    class AdTypes {
        /**
         * True only when the config is present and the code's list holds adKey. Before the config
         * arrives, every check is false.
         */
        private fun serves(code: String, adKey: String) = config()?.adn?.get(code)?.contains(adKey) == true
        fun isGdt(adKey: String) = serves("2", adKey)
        fun isToutiao(adKey: String) = serves("3", adKey)
        fun isKuaishou(adKey: String) = serves("4", adKey)
        fun isGm(adKey: String) = serves("5", adKey)
        fun isBaidu(adKey: String) = serves("6", adKey)
        fun isBd(adKey: String) = serves("7", adKey)
    }

    class AdSlots {
        /**
         * Holds one slot per adnt code, and a new request replaces the previous one.
         */
        private val latest = HashMap<String, AdInfo>()

        /**
         * Null until the app config is fetched or read from the cache.
         */
        val subChannel: String?
            get() = configManager.appConfig?.config?.subChannel

        fun gdt() = latest["2"]
        fun toutiao() = latest["3"]
        fun kuaishou() = latest["4"]
        fun gm() = latest["5"]
        fun baidu() = latest["6"]
        fun bd() = latest["7"]
        fun requestGdt(ad: AdInfo) { latest["2"] = ad }
        fun requestToutiao(ad: AdInfo) { latest["3"] = ad }
        fun requestKuaishou(ad: AdInfo) { latest["4"] = ad }
        fun requestGm(ad: AdInfo) { latest["5"] = ad }
        fun requestBaidu(ad: AdInfo) { latest["6"] = ad }
        fun requestBd(ad: AdInfo) { latest["7"] = ad }
    }
}
