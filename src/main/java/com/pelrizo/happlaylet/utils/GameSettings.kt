package com.pelrizo.happlaylet.utils

import android.content.Context
import com.pelrizo.happlaylet.CustomApplication
import com.pelrizo.happlaylet.model.ExtConfig
import com.pelrizo.happlaylet.settings.RemoteConfig

/**
 * App settings: the SDK keys of the ext config, the screenshot block, the DNS-report flag (kept by ConfigCache)
 * and the drama SDK setting file last used.
 */
object GameSettings {
    private const val PREFS = "game_settings"
    private const val KEY_DJX_SETTING = "djx_setting"

    /**
     * Read through ConfigCache on each access, so it is the latest saved ext config, or null
     * before any was saved.
     */
    val adConfig: ExtConfig?
        get() = ConfigCache.getExtConfig()

    /**
     * Online parameter "screen_shot_block" = "1" blocks screenshots of the app's screens.
     */
    val isScreenShotBlocked: Boolean
        get() = RemoteConfig.getOnlineParams("screen_shot_block") == "1"

    /**
     * The flag is stored by ConfigCache in its own preferences, not in this settings file.
     */
    val isDnsErrorReportEnabled: Boolean
        get() = ConfigCache.isDnsReported()

    fun setDnsErrorReport(reported: Boolean) = ConfigCache.setDnsReported(reported)

    private fun prefs() = CustomApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Null until setDjxSettingStr has run on this install.
     */
    fun getDjxSettingStr(): String? = prefs().getString(KEY_DJX_SETTING, null)

    fun setDjxSettingStr(value: String) {
        prefs().edit().putString(KEY_DJX_SETTING, value).apply()
    }
}
