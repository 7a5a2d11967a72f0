package com.pelrizo.support.utils.utils

import android.app.Application
import android.content.Context

/**
 * The app-level names for the facts that [DeviceUtils] reads.
 */
object AppUtils {
    /**
     * These names forward to DeviceUtils unchanged.
     */
    @JvmStatic
    fun getChannel(context: Context): String = DeviceUtils.getChannel(context)

    @JvmStatic
    fun getOAID(context: Context): String = DeviceUtils.getOAID(context)

    @JvmStatic
    fun getVersionName(context: Context): String = DeviceUtils.getVersionName(context)

    /**
     * The manifest's APP_NAME meta-data, else the application label.
     */
    @JvmStatic
    fun getAppNameFromMetaData(application: Application): String =
        DeviceUtils.getMetaData(application, "APP_NAME", "").ifBlank {
            // Also used when APP_NAME is present but blank, not only when it is missing.
            application.applicationInfo.loadLabel(application.packageManager).toString()
        }
}
