/*
 * Runs one app-wide countdown, with its length taken from the djvcommoncd config, and mirrors it
 * into registered TextViews. Each tick writes mm:ss to every pending view; onFinish writes each
 * view's finish text and empties the list. The running flag keeps a second timer from starting
 * until the current one finishes.
 */
package com.pelrizo.happlaylet.utils

import android.annotation.SuppressLint
import android.os.CountDownTimer
import android.widget.TextView
import com.pelrizo.happlaylet.config.GameConfig

/**
 * Views passed to bindFinishText stay in pendingViews until the countdown finishes; a screen that
 * shows the countdown again binds its view again.
 */
@SuppressLint("StaticFieldLeak")
object CountDownTimerUtils {
    private var running: Boolean = false
    private var finished: Boolean = false
    private var remainingMillis: Long = 0L
    private val pendingViews: MutableList<Pair<android.widget.TextView, String>> = mutableListOf()

    @SuppressLint("DefaultLocale")
    private fun formatDuration(ms: Long): String {
        // Minutes are taken modulo the hour, e.g. 125000 ms gives 125 s, 2 min 5 s, "02:05".
        val totalSeconds = (ms / 1000).toInt()
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return String.format("%02d:%02d", minutes, seconds)
    }

    fun formatRemaining(): String {
        val ms = remainingMillis
        val totalSeconds = (ms / 1000).toInt()
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return String.format("%02d:%02d", minutes, seconds)
    }

    /**
     * True from start until onFinish runs; false before the first start.
     */
    fun isCounting(): Boolean = running && !finished

    fun bindFinishText(mTextView: android.widget.TextView, finishStr: String) {
        if (finished) {
            mTextView.text = finishStr
        }
        // A view is listed only once; binding it again keeps its first finish string.
        if (pendingViews.any { it.first == mTextView }.not()) {
            pendingViews.add(Pair(mTextView, finishStr))
        }
    }

    fun startCountDownTimer() {
        if (!running) {
            // The config value is in seconds with a default of 10, so the default countdown is
            // 10000 ms and ticks every second.
            val intervalMs = GameConfig.getIntConfig("djvcommoncd", 10) * 1000L
            val mTimer = object : CountDownTimer(intervalMs, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    remainingMillis = millisUntilFinished
                    for ((view, _) in pendingViews) {
                        view.text = formatDuration(millisUntilFinished)
                    }
                }

                override fun onFinish() {
                    finished = true
                    running = false
                    for ((view, finishStr) in pendingViews) {
                        view.text = finishStr
                    }
                    pendingViews.clear()
                }
            }
            mTimer.start()
            running = true
            finished = false
        }
    }
}
