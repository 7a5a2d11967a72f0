package com.pelrizo.support.utils.utils

import android.util.Log

/**
 * Debug switch of the support library: off until [init] turns it on (CustomApplication calls it
 * only for launch state 2); [log] writes to logcat only while it is on.
 */
object DebugFlags {
    private const val TAG = "support"

    @JvmStatic
    var isDebug = false
        /**
         * Readable anywhere, but set only through [init]; once on, it stays on for the process.
         */
        private set

    @JvmStatic
    fun init() {
        isDebug = true
    }

    @JvmStatic
    fun log(message: String, throwable: Throwable? = null) {
        if (isDebug) {
            Log.d(TAG, message, throwable)
        }
    }
}
