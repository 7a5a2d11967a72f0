package com.pelrizo.happlaylet.utils

import android.content.Context

/**
 * The app version of the last run, kept in preferences.
 */
object LifecycleListener {
    private fun prefs(context: Context) = context.getSharedPreferences("app_lifecycle", Context.MODE_PRIVATE)

    /**
     * 0 when nothing is stored yet, such as on the first run after install or after the app's data
     * is cleared.
     */
    fun getStoredVersion(context: Context): Long = prefs(context).getLong("version_code", 0L)

    fun setStoredVersion(context: Context, version: Long) {
        prefs(context).edit().putLong("version_code", version).apply()
    }
}
