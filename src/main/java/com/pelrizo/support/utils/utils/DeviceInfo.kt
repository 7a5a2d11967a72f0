package com.pelrizo.support.utils.utils

import android.content.Context

/**
 * This install's device id, as the ad library reads it.
 */
class DeviceInfo private constructor(context: Context) {
    /**
     * The same value as DeviceUtils.getDeviceId, read once when the instance is made.
     */
    val deviceUuid: String = DeviceUtils.getDeviceId(context)

    /**
     * Each call makes a new instance; the id stays the same because it is stored.
     */
    companion object {
        @JvmStatic
        fun getIns(context: Context): DeviceInfo = DeviceInfo(context.applicationContext ?: context)
    }
}
