/*
 * Records when a deblock feed was last shown and reports whether the cooldown window since then is
 * still running.
 */
package com.pelrizo.happlaylet.utils

import com.pelrizo.happlaylet.settings.RemoteConfig

object DeblockFeedCooldown {

    private var lastShownAt: Long = 0L

    private fun getCooldownSeconds(): Long {
        return try {
            // Blank, missing or non-numeric config falls back to 120 seconds; a value of "30"
            // gives a 30000 ms window.
            RemoteConfig.getOnlineParams("deblock_feed_show_cooldown")?.takeIf { it.isNotBlank() }?.toLong() ?: 120L
        } catch (t: Throwable) {
            120L
        }
    }

    fun isInCooldown(): Boolean {
        // lastShownAt is zero until markShown is first called, so no cooldown applies before that.
        if (lastShownAt <= 0L) return false
        return System.currentTimeMillis() - lastShownAt < getCooldownSeconds() * 1000
    }

    fun markShown() {
        lastShownAt = System.currentTimeMillis()
    }
}
