package com.pelrizo.happlaylet.utils

import android.content.Context
import android.content.pm.PackageManager

/**
 * The apps on this device.
 */
object AppListUploader {
    fun isAppInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
