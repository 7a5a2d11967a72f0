/*
 * Measures how long a reward ad stays up, from construction to finish or close, and logs the
 * elapsed time as a coarse bucket. Each report fires at most once per instance.
 */
package com.pelrizo.happlaylet.utils

import com.pelrizo.happlaylet.CustomApplication
import com.pelrizo.happlaylet.settings.EventLogger

class RewardIntervalTracker {
    companion object {
        fun intervalBucket(start: Long): Int {
            val seconds = ((System.currentTimeMillis() - start) / 1000.0f)
            return bucketForSeconds(seconds)
        }

        private fun bucketForSeconds(seconds: Float): Int {
            val value = seconds.toDouble()
            return when {
                // Ranges overlap at their edges and the first match wins: exactly 1.0 s gives 1,
                // 4.0 s gives 3, 3.5 s gives 3, and 12 s or a negative value gives 5.
                value >= 0.0 && value <= 1.0 -> 1
                value >= 1.0 && value <= 2.0 -> 2
                value >= 2.0 && value <= 4.0 -> 3
                value >= 4.0 && value <= 10.0 -> 4
                else -> 5
            }
        }
    }

    private val startTime = System.currentTimeMillis()
    private var closeReported = false
    private var finishReported = false

    fun reportFinish() {
        if (finishReported) return
        finishReported = true
        val bucket = intervalBucket(startTime)
        EventLogger.logEvent(CustomApplication.getApplication(), "show_reward_interval", "$bucket")
    }

    fun reportClose() {
        if (closeReported) return
        closeReported = true
        val bucket = intervalBucket(startTime)
        EventLogger.logEvent(CustomApplication.getApplication(), "show_reward_interval", "$bucket")
    }
}
