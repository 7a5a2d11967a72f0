package com.pelrizo.support.utils.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Device and package facts: channel, manifest meta-data, ids, version and screen size.
 */
object DeviceUtils {
    private const val PREFS = "support_device"
    private const val KEY_CHANNEL = "channel"
    private const val KEY_DEVICE_ID = "device_uuid"

    /**
     * One preferences file holds both the stored channel and the device id.
     */
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A string meta-data value of the application in the manifest, or [default].
     */
    @JvmStatic
    fun getMetaData(context: Context, key: String, default: String): String {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // A value of any type is turned into text, e.g. an integer meta-data 5 gives "5".
        return info.metaData?.get(key)?.toString() ?: default
    }

    /**
     * The channel that [setChannel] stored, else the manifest's APP_CHANNEL.
     */
    @JvmStatic
    fun getChannel(context: Context): String =
        prefs(context).getString(KEY_CHANNEL, null) ?: getMetaData(context, "APP_CHANNEL", "")

    @JvmStatic
    fun channel(context: Context): String = getChannel(context)

    @JvmStatic
    fun setChannel(context: Context, channel: String) {
        // From then on the stored channel wins over the manifest, even when it is blank.
        prefs(context).edit().putString(KEY_CHANNEL, channel).apply()
    }

    @JvmStatic
    fun getExtbFromMetaData(context: Context): String = getMetaData(context, "EXTB", "")

    /**
     * The OAID that the device's OAID service gives: this host has none, so it is "".
     */
    @JvmStatic
    fun getOAID(context: Context): String = ""

    /**
     * Blank when the system has none. On Android 8 and later the value differs for each app
     * signing key.
     */
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun androidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /**
     * Apps can no longer read the IMEI (Android 10+), so it is "".
     */
    @JvmStatic
    fun imei(context: Context): String = ""

    /**
     * A random id made on first use and kept for this install.
     */
    @JvmStatic
    fun getDeviceId(context: Context): String {
        val prefs = prefs(context)
        // Made once; a new id appears only after the app data is cleared, since it lives in
        // preferences.
        return prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE_ID, it).apply()
        }
    }

    /**
     * The same value as getDeviceId.
     */
    @JvmStatic
    fun getDeviceToken(context: Context): String = getDeviceId(context)

    /**
     * One line about this device and app, for alerts.
     */
    @JvmStatic
    fun getBaseInfo(context: Context): String =
        "${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE} " +
            "${context.packageName} ${getVersionName(context)} ${getChannel(context)} "

    @JvmStatic
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /**
     * longVersionCode needs API 28; it puts versionCodeMajor into the upper 32 bits.
     */
    @JvmStatic
    fun getVersionCode(context: Context): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

    @JvmStatic
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /**
     * A time stamp for file names, e.g. 20240101120000.
     */
    @JvmStatic
    fun getFileNamePrefix(): String = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
}
