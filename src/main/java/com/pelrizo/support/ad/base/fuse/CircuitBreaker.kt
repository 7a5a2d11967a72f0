package com.pelrizo.support.ad.base.fuse

import android.os.SystemClock
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager

/**
 * The fuse: counts the load failures of each ad code (platform and code id). Once a code has failed the
 * configured number of times within the configured time, it is stopped for that time; a success clears it.
 */
class CircuitBreaker {
    private class State(var failures: MutableList<Long> = ArrayList(), var stoppedUntil: Long = 0L)

    private val states = HashMap<String, State>()

    /**
     * The key is adSlot and sid joined with "_".
     */
    private fun key(ad: AdInfo) = ad.adSlot + "_" + ad.sid

    /**
     * (count, window in ms) for the platform of [ad]: its rule, else the app's fuse count and time (seconds).
     */
    private fun limits(ad: AdInfo): Pair<Int, Long> {
        val config = AdManager.getConfig()
        // The first rule for the platform wins. A provider that throws counts as having no rule.
        val rule = runCatching { config.fuseConfigProvider().rules.firstOrNull { it.platform == ad.adSlot } }.getOrNull()
        return if (rule != null) {
            // Rule minutes become ms, and the app's fuse time is in seconds: 10 minutes and 600
            // seconds both give 600 000 ms.
            rule.count to rule.minutes * 60_000L
        } else {
            config.fuseCountProvider() to config.fuseTimeProvider() * 1000L
        }
    }

    @Synchronized
    fun allows(ad: AdInfo): Boolean {
        val state = states[key(ad)] ?: return true
        // Once the window passes, a stopped code opens again with its failures already cleared.
        return SystemClock.elapsedRealtime() >= state.stoppedUntil
    }

    @Synchronized
    fun record(ad: AdInfo, success: Boolean) {
        val key = key(ad)
        if (success) {
            // A success drops the whole state, including a running stop.
            states.remove(key)
            return
        }
        val now = SystemClock.elapsedRealtime()
        val (count, window) = limits(ad)
        val state = states.getOrPut(key) { State() }
        state.failures.add(now)
        // Failures older than the window drop out. With count 5 and 10 minutes, five failures
        // within any ten minutes trip the fuse.
        state.failures.removeAll { now - it > window }
        // A count of 0 or less never stops a code.
        if (count > 0 && state.failures.size >= count) {
            state.stoppedUntil = now + window
            state.failures.clear()
        }
    }
}
