package com.pelrizo.happlaylet.utils

import android.content.Context
import com.google.gson.Gson
import com.pelrizo.happlaylet.CustomApplication
import com.pelrizo.happlaylet.model.ExtConfig
import com.pelrizo.happlaylet.model.RptConfig

/**
 * The report and ext configs fetched at start, kept in memory and in SharedPreferences so that the next
 * process has them before its own fetch; plus the "DNS problem already reported" flag.
 */
object ConfigCache {
    private const val PREFS = "config_cache"
    private const val KEY_RPT = "rpt_config"
    private const val KEY_EXT = "ext_config"
    private const val KEY_DNS = "dns_reported"
    private val gson = Gson()
    /**
     * Null means not loaded yet or never saved in any run.
     */
    private var rptConfig: RptConfig? = null
    private var extConfig: ExtConfig? = null

    private fun prefs() = CustomApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Loads the saved configs into memory.
     */
    fun init() {
        // A value already in memory wins, so a config saved in this process is never replaced by
        // the older stored copy.
        rptConfig = rptConfig ?: read(KEY_RPT, RptConfig::class.java)
        extConfig = extConfig ?: read(KEY_EXT, ExtConfig::class.java)
    }

    /**
     * A missing key, or JSON that no longer parses into the type, gives null instead of throwing.
     */
    private fun <T> read(key: String, type: Class<T>): T? =
        prefs().getString(key, null)?.let { runCatching { gson.fromJson(it, type) }.getOrNull() }

    fun saveRptConfig(config: RptConfig) {
        // Memory is set first so the getters see the new config at once, while apply() writes in
        // the background.
        rptConfig = config
        prefs().edit().putString(KEY_RPT, gson.toJson(config)).apply()
    }

    /**
     * Loads from preferences if init has not run yet. Stays null until a config has been saved in
     * some run.
     */
    fun getRptConfig(): RptConfig? {
        init()
        return rptConfig
    }

    fun saveExtConfig(config: ExtConfig) {
        extConfig = config
        prefs().edit().putString(KEY_EXT, gson.toJson(config)).apply()
    }

    fun getExtConfig(): ExtConfig? {
        init()
        return extConfig
    }

    /**
     * Lives only in preferences, so the flag survives process restarts.
     */
    fun isDnsReported(): Boolean = prefs().getBoolean(KEY_DNS, false)

    fun setDnsReported(reported: Boolean) {
        prefs().edit().putBoolean(KEY_DNS, reported).apply()
    }
}
