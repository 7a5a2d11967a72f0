package com.pelrizo.support.ad.base.dispatch

import android.os.Handler
import android.os.Looper

/**
 * Runs SDK calls on the main thread: at once when already on it ([dispatch]), or always queued ([post]).
 */
object AdDispatcher {
    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun dispatch(block: () -> Unit) {
        // On the main thread the block runs inline, before dispatch returns. post always defers
        // it.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }

    @JvmStatic
    fun post(block: () -> Unit) {
        handler.post(block)
    }
}
