package com.pelrizo.support.data

/**
 * Identity of this install, read again for every request.
 */
interface DeviceInfoProvider {
    /**
     * Each value becomes a header, and OkHttp rejects a value with control characters.
     */
    fun getToken(): String

    fun getDeviceId(): String

    fun getExtra(): String

    fun getInstallId(): String

    fun getUserId(): String
}
