/*
 * Runs startup hooks once per process: the pre and post hooks run immediately, and the late hook
 * runs when the calling thread's message queue next goes idle.
 */
package com.pelrizo.happlaylet.utils

import android.app.Application
import android.os.Looper
import androidx.annotation.MainThread
import java.util.concurrent.atomic.AtomicBoolean

object StartupInitializer {
    private val initialized = AtomicBoolean(false)

    @MainThread
    fun initOnce(application: Application) {
        if (initialized.getAndSet(true)) return
        onPreInit(application)
        onPostInit(application)
        Looper.myQueue().addIdleHandler {
            onLateInit(application)
            // Returning false removes the idle handler after its one run.
            false
        }
    }

    private fun onPreInit(application: Application) {
    }

    private fun onPostInit(application: Application) {
    }

    private fun onLateInit(application: Application) {
    }
}
