/*
 * Counts cold starts and foreground returns per calendar day in shared preferences. On configured
 * counts it asks the GDT ad SDK to show its open-or-install app dialog. recordEvent resets the
 * counters on a new day and bumps one of them. It then matches the count against the remote config
 * lists, or a built-in default, and schedules the dialog after the configured delay.
 * setDialogShown blocks scheduling, and showDialog logs the SDK's result code.
 */
package com.pelrizo.happlaylet.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.qq.e.comm.managers.GDTAdSdk
import com.pelrizo.happlaylet.CustomApplication
import com.pelrizo.happlaylet.model.OpenInstallConfig
import com.pelrizo.happlaylet.settings.EventLogger
import com.pelrizo.happlaylet.settings.RemoteConfig

object GdtInstallOpenTracker {
    private const val SP_NAME = "wzrfn_common_status"
    private const val KEY_INSTALL_TIME = "gdt_install_open_time"
    private const val KEY_START_COUNT = "gdt_install_open_start"
    private const val KEY_FOREGROUND_COUNT = "gdt_install_open_foreground"
    private val prefs = CustomApplication.getApplication().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
    private val delayHandler = Handler(Looper.getMainLooper())
    /**
     * While this is true, scheduleDialog queues nothing; only setDialogShown changes it.
     */
    private var dialogShown = false
    private val gson = Gson()

    private fun getStartCount(): Int = prefs.getInt(KEY_START_COUNT, 0)
    private fun getForegroundCount(): Int = prefs.getInt(KEY_FOREGROUND_COUNT, 0)
    private fun getInstallTime(): Long = prefs.getLong(KEY_INSTALL_TIME, 0L)
    private fun setStartCount(value: Int) = prefs.edit().putInt(KEY_START_COUNT, value).apply()
    private fun setForegroundCount(value: Int) = prefs.edit().putInt(KEY_FOREGROUND_COUNT, value).apply()
    private fun setInstallTime(value: Long) = prefs.edit().putLong(KEY_INSTALL_TIME, value).apply()

    fun setDialogShown(shown: Boolean) {
        dialogShown = shown
    }

    fun recordEvent(eventType: Int) {
        // The stored time starts at 0, so the first call, like the first call on any later day,
        // restarts both counters from zero.
        if (!DateUtil.isToday(getInstallTime())) {
            setInstallTime(System.currentTimeMillis())
            setStartCount(0)
            setForegroundCount(0)
        }
        // Event type 1 is a start and 2 is a foreground return; any other value only gets the
        // daily reset and never matches a list.
        if (eventType == 1) setStartCount(getStartCount() + 1)
        if (eventType == 2) setForegroundCount(getForegroundCount() + 1)

        // Any parse or config error is swallowed, and the counter updates above are already saved
        // by then.
        try {
            var raw = RemoteConfig.getConfig("gdt_open_install_config")
            if (raw.isNullOrBlank()) {
                // By default, the 2nd, 5th, 8th, 11th or 15th start of a day, or the 2nd, 6th,
                // 10th, 15th, 20th or 25th foreground return, triggers the dialog after 2 seconds.
                raw = "{\'time\':2,\'first\':[2,5,8,11,15],\'second\':[2,6,10,15,20,25]}"
            }
            val config = gson.fromJson(raw, OpenInstallConfig::class.java)
            if (eventType == 1) {
                val list = config.first
                if (list != null) {
                    for (number in list) {
                        // For example, the fifth start today makes the count 5, which is in first,
                        // so the dialog is scheduled and the method returns.
                        if (number.toInt() == getStartCount()) {
                            scheduleDialog(config.time)
                            return
                        }
                    }
                }
            }
            if (eventType == 2) {
                val list = config.second
                if (list != null) {
                    for (number in list) {
                        if (number.toInt() == getForegroundCount()) {
                            scheduleDialog(config.time)
                            return
                        }
                    }
                }
            }
        } catch (_: Throwable) {
        }
    }

    private fun scheduleDialog(delaySeconds: Int?) {
        if (dialogShown) return
        // Cancels a dialog still waiting, so back-to-back matches give one dialog, timed from the
        // latest match.
        delayHandler.removeCallbacksAndMessages(null)
        // A time of 2 gives 2000 ms; a missing time posts the dialog with no delay.
        val delayMillis = if (delaySeconds != null) delaySeconds * 1000L else 0L
        delayHandler.postDelayed({ showDialog() }, delayMillis)
    }

    private fun showDialog() {
        val result = GDTAdSdk.getGDTAdManger().showOpenOrInstallAppDialog { code ->
            onDialogResult(code)
        }
        // Codes 1 and 2 log the same event with an empty detail, and code 0 logs it with a text
        // saying GDT had no app to install or activate.
        if (result == 1) {
            EventLogger.logEvent(CustomApplication.getApplication(), "ad_gdt_install_open", "")
        }
        if (result == 2) {
            EventLogger.logEvent(CustomApplication.getApplication(), "ad_gdt_install_open", "")
        }
        if (result == 0) {
            EventLogger.logEvent(CustomApplication.getApplication(), "ad_gdt_install_open", "广点通没有可以安装或激活的应用")
        }
    }

    private fun onDialogResult(code: Int) {
    }
}
