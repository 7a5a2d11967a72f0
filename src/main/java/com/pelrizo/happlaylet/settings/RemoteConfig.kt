package com.pelrizo.happlaylet.settings

import online.params.config.store.ConfigStore

/**
 * The app's online parameters (group "shijie" of the online-parameter service); null when a key is not set.
 */
object RemoteConfig {
    /**
     * Every key is read within this one group.
     */
    private const val GROUP = "shijie"

    /**
     * The accessors below are aliases: each reads the same group and key, so they always agree.
     */
    fun getOnlineParams(key: String): String? = ConfigStore.getInstance().getString(GROUP, key)

    fun getString(key: String): String? = getOnlineParams(key)

    fun getConfig(key: String): String? = getOnlineParams(key)

    fun getValue(key: String): String? = getOnlineParams(key)

    operator fun get(key: String): String? = getOnlineParams(key)
}
