package com.pelrizo.support.data

/**
 * The name most of the tree uses for [DataManager].
 */
object ServiceFactory {
    /**
     * Both calls go straight to DataManager; this object keeps no state.
     */
    @JvmStatic
    fun <T> create(service: Class<T>): T = DataManager.create(service)

    @JvmStatic
    fun saveCookie(value: String, expiresAt: Long) = DataManager.saveCookie(value, expiresAt)
}
