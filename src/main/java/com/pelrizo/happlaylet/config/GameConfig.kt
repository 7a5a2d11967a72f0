/*
 * Reads tuning values from one JSON document, stored under the "game_config_v2" key of
 * ConfigStore's "shijie" group. It parses the document with Gson and caches it. The typed getters
 * return the caller's default when the document is absent or unparsable, when the key is missing,
 * or when the value has the wrong type.
 */
package com.pelrizo.happlaylet.config

import com.google.gson.Gson
import com.google.gson.JsonObject
import online.params.config.store.ConfigStore

object GameConfig {

    private var configCache: JsonObject? = null
    private fun loadConfig(): JsonObject? {
        // The cache is filled only when parsing gives a non-null object. A missing string or a
        // parse failure leaves it null, so the next getter call fetches and parses again.
        if (configCache == null)
            try {
                configCache = Gson().fromJson(
                    getConfigString("game_config_v2"),
                    JsonObject::class.java
                )
            } catch (e: Throwable) {
            }

        return configCache
    }

    fun getConfigString(paramKey: String): String? {
        return ConfigStore.getInstance().getString("shijie", paramKey)

    }

    fun getFloatConfig(key: String, default: Float): Float {
        val content = loadConfig() ?: return default
        try {
            // A missing key makes get() return null, so asFloat throws and the catch returns the
            // default.
            return content.get(key).asFloat

        } catch (e: Throwable) {
            return default
        }
    }

    fun getIntConfig(key: String, default: Int): Int {
        val content = loadConfig() ?: return default
        try {
            return content.get(key).asInt
        } catch (e: Throwable) {
            return default
        }
    }
}
