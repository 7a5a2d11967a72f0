package com.pelrizo.support.utils.utils

import android.content.Context
import android.webkit.WebSettings

/**
 * The ad library's names for the device facts of [DeviceUtils], plus the system user agent.
 */
object AndroidUtils {
    @JvmStatic
    fun getExtbFromMetaData(context: Context): String = DeviceUtils.getExtbFromMetaData(context)

    @JvmStatic
    fun getApkChannel(context: Context): String = DeviceUtils.getChannel(context)

    @JvmStatic
    fun getOAID(context: Context): String = DeviceUtils.getOAID(context)

    @JvmStatic
    fun getAndroidId(context: Context): String = DeviceUtils.androidId(context)

    @JvmStatic
    fun getImei(context: Context): String = DeviceUtils.imei(context)

    /**
     * WebSettings can throw, for example when no WebView is present; then the JVM's http.agent is
     * used, else blank.
     */
    @JvmStatic
    fun getSystemUserAgent(context: Context): String =
        runCatching { WebSettings.getDefaultUserAgent(context) }.getOrNull() ?: (System.getProperty("http.agent") ?: "")
}
