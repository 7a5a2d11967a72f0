/*
 * Builds request URLs and exposes ad settings from GameSettings.adConfig as non-null strings. Each
 * URL joins the online URL, an "a" value taken from the channel-suffixed package name, and a type
 * code. Every call needs CustomApplication.onCreate to have run, since the package name comes from
 * its stored instance.
 */
package com.pelrizo.happlaylet

import com.pelrizo.happlaylet.settings.RemoteConfig
import com.pelrizo.happlaylet.utils.FeedbackHelper
import com.pelrizo.happlaylet.utils.GameSettings
import com.pelrizo.support.utils.utils.DeviceUtils
import com.pelrizo.support.utils.utils.HashUtils

object UrlProvider {
    init {
        HashUtils.Digest.md5(getSuffixPackageName()).substring(0, 8)
    }

    private fun buildBaseUrl(): String {
        val onlineUrl = getOnlineUrl()
        // The first 8 hex characters of the MD5 of the suffixed package name, e.g. of
        // "com.pelrizo.happlaylet.xyz" for channel "xyz".
        val aParam = HashUtils.Digest.md5(getSuffixPackageName()).substring(0, 8)
        return "$onlineUrl?a=$aParam"
    }

    private fun getOnlineUrl(): String {
        // runCatching swallows any exception from RemoteConfig, and the return inside it exits
        // getOnlineUrl directly because the lambda is inline; a null, blank or failed lookup falls
        // through to the feedback URL.
        runCatching {
            val onlineUrl = RemoteConfig.getString("cc_short_online_url")
            if (onlineUrl != null && onlineUrl.isNotBlank()) {
                return onlineUrl
            }
        }
        return FeedbackHelper.feedbackUrl
    }

    private fun getSuffixPackageName(): String {
        val context = CustomApplication.getApplication()
        val channel = DeviceUtils.getExtbFromMetaData(context)
        // With channel "xyz" this yields "<package>.xyz"; a blank channel yields the plain package
        // name.
        return if (channel.isNotBlank()) {
            "${context.packageName}.$channel"
        } else {
            context.packageName
        }
    }

    /**
     * This getter and the plain ones below return an empty string when adConfig or the field is
     * null.
     */
    fun getAlipay(): String = GameSettings.adConfig?.alipay ?: ""

    fun getRangersAppLog(): String = GameSettings.adConfig?.rangersAppLog ?: ""

    fun getBdConvert(): String = GameSettings.adConfig?.bdConvert ?: ""

    fun getDjxSetting(): String = GameSettings.adConfig?.djxSetting ?: ""

    /**
     * Unlike the other getters, this one falls back to "1" rather than an empty string.
     */
    fun getDjxSettingClean(): String = GameSettings.adConfig?.djxSettingClean ?: "1"

    fun buildUrlTypeFour(): String {
        return buildBaseUrl() + "&t=4"
    }

    fun buildUrlTypeOneWithChannel(): String {
        // The base already carries "?a=...", so extra parameters join with "&": type 1 gives
        // "<url>?a=<hash>&t=1&c=<channel>".
        return buildBaseUrl() + "&t=1&c=${DeviceUtils.getChannel(CustomApplication.getApplication())}"
    }

    fun buildUrlTypeTwoWithChannel(): String {
        return buildBaseUrl() + "&t=2&c=${DeviceUtils.getChannel(CustomApplication.getApplication())}"
    }

    fun getShareTrace(): String = GameSettings.adConfig?.shareTrace ?: ""

    /**
     * An absent adConfig or sn object also gives an empty string.
     */
    fun getApKey(): String = GameSettings.adConfig?.sn?.apKey ?: ""

    fun getAppid(): String = GameSettings.adConfig?.sn?.appid ?: ""

    fun getOrgna(): String = GameSettings.adConfig?.sn?.orgna ?: ""

    fun getTd(): String = GameSettings.adConfig?.td ?: ""

    fun getUm(): String = GameSettings.adConfig?.um ?: ""

    fun getWeChat(): String = GameSettings.adConfig?.weChat ?: ""
}
