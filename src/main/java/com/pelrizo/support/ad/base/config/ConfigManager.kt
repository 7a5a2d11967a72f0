/*
 * Keeps app and ad configuration as strings in SharedPreferences, turns them into holder objects,
 * and refreshes them from the network. Each fetch enqueues a Retrofit call. On a response with
 * code 0 it writes the returned string to preferences and then re-parses that stored value, so the
 * holders come from preferences rather than from the response. refresh parses whatever is already
 * cached before starting both fetches, so callers can see the old config before the network
 * answers.
 */
package com.pelrizo.support.ad.base.config

import android.content.Context
import android.content.SharedPreferences
import com.bytedance.sdk.b.a.Vlog
import com.google.gson.Gson
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.api.AdApi
import com.pelrizo.support.ad.base.model.AdConfig
import com.pelrizo.support.ad.base.model.AdConfigResponse
import com.pelrizo.support.ad.base.model.AppConfig
import com.pelrizo.support.ad.base.model.AppConfigResponse
import com.pelrizo.support.ad.base.model.BiddingUrlInfo
import com.pelrizo.support.data.ServiceFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 应用配置与广告配置的本地缓存、解析及拉取
 */
class ConfigManager {
    /**
     * Volatile so that a holder replaced by a callback is visible to readers on other threads;
     * stays null until a stored app config parses.
     */
    @Volatile
    var appConfig: AppConfigHolder? = null
        private set

    /**
     * Only isReady and getBiddingUrlInfo read this in the shown code.
     */
    @Volatile
    var adConfig: AdConfigHolder? = null
        private set

    private var onAdConfigLoaded: (() -> Unit)? = null
    private val gson = Gson()
    private val prefName = "localConfigDetail"
    private val appConfigKey = "localAppConfig"
    private val adConfigKey = "localAdConfig"
    private val prefs: SharedPreferences
        get() = AdManager.getContext().getSharedPreferences(prefName, Context.MODE_PRIVATE)

    /**
     * Yields whatever Vlog.d returns for the stored string; when the key is absent, the result is
     * null and Vlog.d is not called.
     */
    private fun readAdConfigRaw(): String? = prefs.getString(adConfigKey, null)?.let {
        Vlog.d(AdManager.getContext(), it)
    }

    private fun readAppConfigRaw(): String? = prefs.getString(appConfigKey, null)?.let {
        Vlog.d(AdManager.getContext(), it)
    }

    private fun parseAdConfig() {
        val dcne = readAdConfigRaw()
        AdEventTracker.reportEvent(AdManager.getContext(), "ad_config", dcne)
        dcne.let {
            // A null or blank stored value leaves the current holder untouched.
            if (!it.isNullOrBlank()) {
                //解析并保存
                runCatching {
                    // Any exception from Gson or the holder is swallowed by runCatching, so a
                    // malformed string keeps the previous adConfig and skips the listener.
                    adConfig = gson.fromJson(it, AdConfig::class.java).let { AdConfigHolder(it) }
                    // Runs only after a successful assignment.
                    onAdConfigLoaded?.invoke()
                }
            }
        }
    }

    private fun parseAppConfig() {
        val dcne = readAppConfigRaw()
        AdEventTracker.reportEvent(AdManager.getContext(), "ad_config", dcne)
        dcne.let {
            if (!it.isNullOrBlank()) {
                //解析并保存
                runCatching {
                    appConfig = gson.fromJson(it, AppConfig::class.java).let { AppConfigHolder(it) }
                }
            }
        }
    }

    /**
     * Passing null to putString removes the key, so the next parse keeps the current holder. apply
     * updates the in-memory values at once, so the parse that follows reads the new string.
     */
    private fun writeAdConfig(raw: String?) {
        if (raw != null) {
            prefs.edit().putString(adConfigKey, raw).apply()
        } else {
            prefs.edit().putString(adConfigKey, null).apply()
        }
    }

    private fun writeAppConfig(raw: String?) {
        if (raw != null) {
            prefs.edit().putString(appConfigKey, raw).apply()
        } else {
            prefs.edit().putString(appConfigKey, null).apply()
        }
    }

    /**
     * Null when no ad config has parsed yet or the parsed config has no bdc.
     */
    fun getBiddingUrlInfo(): BiddingUrlInfo? {
        return adConfig?.config?.bdc
    }


    /**
     * Cached values are parsed first so that isReady can already be true before either fetch
     * completes.
     */
    fun refresh() {
        parseAppConfig()
        parseAdConfig()
        fetchAppConfig()
        fetchAdConfig()
    }

    /**
     * Both holders must have parsed at least once.
     */
    fun isReady(): Boolean {
        return appConfig != null && adConfig != null
    }

    fun fetchAdConfig(callback: ((Boolean) -> Unit)? = null) {
        ServiceFactory.create(AdApi::class.java)
            .adConfig()
            .enqueue(object : Callback<AdConfigResponse> {
                override fun onResponse(
                    call: Call<AdConfigResponse>,
                    response: Response<AdConfigResponse>
                ) {
                    val body = response.body()
                    // A null body gives a null code, which is not 0, so the callback gets false.
                    if (body?.code == 0) {
                        // A missing data or dcne writes null and clears the cache, yet the
                        // callback still gets true.
                        val dcne = body.data?.dcne
                        writeAdConfig(dcne)
                        parseAdConfig()
                        callback?.invoke(true)
                    } else {
                        callback?.invoke(false)
                    }
                }

                // A network failure leaves both the cache and the holder untouched.
                override fun onFailure(call: Call<AdConfigResponse>, t: Throwable) {
                    callback?.invoke(false)
                }
            })
    }


    fun fetchAppConfig(callback: ((Boolean) -> Unit)? = null) {
        ServiceFactory.create(AdApi::class.java)
            .appConfig()
            .enqueue(object : Callback<AppConfigResponse> {
                override fun onResponse(
                    call: Call<AppConfigResponse>,
                    response: Response<AppConfigResponse>
                ) {
                    val body = response.body()
                    // Works the same way as the ad branch, including treating a null body as
                    // false.
                    if (body?.code == 0) {
                        val dcne = body.data?.dcne
                        writeAppConfig(dcne)
                        parseAppConfig()
                        callback?.invoke(true)
                    } else {
                        callback?.invoke(false)
                    }
                }

                override fun onFailure(call: Call<AppConfigResponse>, t: Throwable) {
                    callback?.invoke(false)
                }
            })
    }


}
