package com.pelrizo.happlaylet.activity

import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * Fills the splash screen's progress bar while the ad loads, over SplashView's 5 s timeout.
 */
class AdTimer(private val activity: SplashAdActivity) {
    /**
     * Posts to the main looper, so the progress bar is only touched on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var progress = 0
    private val tick = object : Runnable {
        override fun run() {
            // 2 points every 100 ms is 50 ticks, so the bar is full after about 5 s; minOf keeps
            // it from passing 100.
            progress = minOf(progress + 2, 100)
            SplashAdActivity.getProgressBar(activity).progress = progress
            // No more posts once at 100, so the tick stops by itself even if nothing cancels it.
            if (progress < 100) handler.postDelayed(this, 100)
        }
    }

    fun start() {
        handler.post(tick)
    }

    /** The ad is in: the bar goes. */
    fun finish() {
        // Cancelled first, so no pending tick writes progress to the bar after it is hidden.
        cancel()
        SplashAdActivity.getProgressBar(activity).visibility = View.GONE
    }

    fun cancel() {
        handler.removeCallbacks(tick)
    }
}

/**
 * The splash ad loaded.
 */
class AdLoadedListener(private val timer: AdTimer) : () -> Unit {
    override fun invoke() = timer.finish()
}

/**
 * The splash ad ended (closed, skipped, failed or timed out): the splash screen closes.
 */
class SkipAdListener(private val timer: AdTimer, private val activity: SplashAdActivity) : () -> Unit {
    override fun invoke() {
        timer.cancel()
        activity.finish()
    }
}
