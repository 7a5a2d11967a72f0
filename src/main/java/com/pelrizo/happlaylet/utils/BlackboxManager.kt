/*
 * Gets a Tongdun FMAgent blackbox token, caches it and refreshes it on a timer. Both init and
 * scheduleRefresh go through initSdk, which allows one SDK run at a time. A run ends either when
 * the SDK result arrives plus 2 seconds, or after a 60-second timeout, and either way the cached
 * token goes to the waiting callback.
 */
package com.pelrizo.happlaylet.utils

import android.os.Handler
import android.os.Looper
import cn.tongdun.android.shell.FMAgent
import com.pelrizo.happlaylet.CustomApplication
import com.pelrizo.happlaylet.UrlProvider
import com.pelrizo.happlaylet.settings.RemoteConfig

object BlackboxManager {
    private const val DEFAULT_UPDATE_INTERVAL = 7200

    private val restartHandler = Handler(Looper.getMainLooper())
    private val timeoutHandler = Handler(Looper.getMainLooper())
    private val timeoutMillis = 60_000L
    /**
     * True when no SDK run is in flight; initSdk clears it, and both completion paths set it back.
     */
    private var idle = true
    /**
     * Only one callback is held: a later non-null callback replaces an earlier one, and the held
     * callback is invoked once, then cleared.
     */
    private var initCallback: ((String) -> Unit)? = null
    private var blackboxToken: String = ""

    // Refresh interval in seconds, taken from remote config.
    private fun readUpdateInterval(): Int {
        return try {
            val raw = RemoteConfig.getConfig("td_did_update_interval")
            // A non-numeric value throws NumberFormatException and falls back to 7200 seconds,
            // which is a 7,200,000 ms refresh delay.
            if (raw.isNullOrBlank()) DEFAULT_UPDATE_INTERVAL else raw.toInt()
        } catch (_: Throwable) {
            DEFAULT_UPDATE_INTERVAL
        }
    }

    private fun initSdk(application: CustomApplication, callback: ((String) -> Unit)?) {
        if (UrlProvider.getTd().isBlank()) return
        if (callback != null) {
            initCallback = callback
        }
        // During a run the new callback is only stored, and the run already in progress delivers
        // the token to it.
        if (!idle) return
        idle = false
        timeoutHandler.postDelayed({ onInitTimeout() }, timeoutMillis)
        GameConfigChecker.logDebug("")
        FMAgent.init(
            application,
            FMAgent.Builder()
                .production(true)
                .partner(UrlProvider.getTd())
                .callback { result: String ->
                    onBlackboxReceived(result)
                },
        )
    }

    private fun onInitTimeout() {
        // Clearing every message here also drops a pending delivery, so the callback fires once,
        // with the previous token or an empty one.
        timeoutHandler.removeCallbacksAndMessages(null)
        idle = true
        GameConfigChecker.logDebug("")
        initCallback?.invoke(blackboxToken)
        initCallback = null
    }

    private fun onBlackboxReceived(blackbox: String) {
        GameConfigChecker.logDebug("")
        blackboxToken = blackbox
        // This shares timeoutHandler with the 60-second timeout, so whichever fires first cancels
        // the other.
        timeoutHandler.postDelayed({ onBlackboxDelivered() }, 2000L)
    }

    private fun onBlackboxDelivered() {
        timeoutHandler.removeCallbacksAndMessages(null)
        idle = true
        GameConfigChecker.logDebug("")
        initCallback?.invoke(blackboxToken)
        initCallback = null
    }

    private fun refreshBlackbox(application: CustomApplication) {
        scheduleRefresh(application)
    }

    fun getBlackbox(): String {
        if (UrlProvider.getTd().isBlank()) return ""
        return if (blackboxToken.isBlank()) {
            // With no token cached yet, the value comes straight from FMAgent.onEvent.
            FMAgent.onEvent(CustomApplication.getApplication())
        } else {
            blackboxToken
        }
    }

    fun scheduleRefresh(application: CustomApplication) {
        if (UrlProvider.getTd().isBlank()) return
        initSdk(application, null)
        restartHandler.removeCallbacksAndMessages(null)
        // refreshBlackbox calls back into scheduleRefresh, so this repeats every interval, and the
        // removal above keeps a single loop.
        restartHandler.postDelayed({ refreshBlackbox(application) }, readUpdateInterval() * 1000L)
    }

    fun init(callback: ((String) -> Unit)? = null) {
        if (UrlProvider.getTd().isBlank()) return
        initSdk(CustomApplication.getApplication(), callback)
    }
}
