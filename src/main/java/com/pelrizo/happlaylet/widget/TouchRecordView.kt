/*
 * Lays a transparent overlay over the top end corner of an activity's decor view. It records each
 * touch-down inside that area with a timestamp in seconds. The flow runs in this order: a caller
 * sets enabled, then start checks the remote pn_record_enable switch and shows the overlay.
 * onInterceptTouchEvent feeds addRecord, and flushRecords hands the log out as URL-encoded JSON
 * and empties it. The record list and the overlay reference are shared across the process through
 * the companion.
 */
package com.pelrizo.happlaylet.widget

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.gson.Gson
import com.pelrizo.happlaylet.model.TouchRecord
import com.pelrizo.happlaylet.settings.RemoteConfig
import com.pelrizo.support.utils.utils.DisplayUtils

import java.net.URLEncoder

/**
 * The companion holds one shared record list for the whole process, and the overlay instance while
 * it is on screen.
 */
class TouchRecordView(context: Context) : FrameLayout(context) {
    companion object {
        private val gson: Gson = Gson()

        /**
         * Cleared when start shows a new overlay and on every flush.
         */
        private val records: MutableList<TouchRecord> = mutableListOf()

        private var instance: TouchRecordView? = null

        /**
         * One-shot flag. When pn_record_enable is not "1", start returns before resetting it, so
         * the flag carries over to a later call.
         */
        private var enabled: Boolean = false

        fun isEnabled(): Boolean {
            return enabled
        }

        fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
        }

        /**
         * Returns the parsed value when it is 0 or more. Negative, unparsable or blank input gives
         * null: "0.4" gives 0.4, and "-1" gives null.
         */
        private fun parsePositiveFloat(floatText: String?): Float? {
            if (floatText.isNullOrBlank()) {
                return null
            }
            try {
                val widthPercent = floatText.toFloat()
                // Written as a negation so that NaN, for which every comparison is false, is also
                // rejected.
                if (!(widthPercent >= 0)) {
                    return null
                }
                return widthPercent
            } catch (ignore: Throwable) {
                return null
            }
        }

        fun start(activity: Activity) {
            if ("1" != RemoteConfig.getString("pn_record_enable")) {
                return
            }
            // Old records are cleared before a new overlay appears, so a flush reports only
            // touches on this overlay.
            if (isEnabled()) {
                records.clear()
                showRecordView(activity)
            }
            setEnabled(false)
        }

        fun addRecord(x: String, y: String) {
            // Milliseconds are divided down to whole seconds: 12345 ms becomes "12".
            val currentTs = System.currentTimeMillis() / 1000
            records.add(TouchRecord(x, y, currentTs.toString()))
        }

        // Returns the recorded touches as URL-encoded JSON and clears them.
        fun flushRecords(): String {
            // An empty log returns "" without building JSON.
            if (records.isEmpty()) {
                records.clear()
                return ""
            }
            return try {
                // The JSON array is URL-encoded as UTF-8. The list is cleared on success and on
                // failure alike, so records that fail to encode are dropped.
                val encodedString = URLEncoder.encode(gson.toJson(records), "utf-8")
                records.clear()
                encodedString
            } catch (ignore: Throwable) {
                records.clear()
                ""
            }
        }

        private fun showRecordView(activity: Activity) {
            try {
                val decorView = activity.window.decorView
                if (decorView is ViewGroup) {
                    // The remote values are fractions of the screen: 0.5 on a 1080 px wide screen
                    // gives 540 px. A missing or invalid value falls back to 150 dp wide or 100 dp
                    // high.
                    val widthPercent = parsePositiveFloat(RemoteConfig.getString("pn_record_width_p"))
                    val heightPercent = parsePositiveFloat(RemoteConfig.getString("pn_record_height_p"))
                    val mWidth = if (widthPercent != null) {
                        (activity.resources.displayMetrics.widthPixels * widthPercent).toInt()
                    } else {
                        DisplayUtils.dp2px(activity, 150)
                    }
                    val mHeight = if (heightPercent != null) {
                        (activity.resources.displayMetrics.heightPixels * heightPercent).toInt()
                    } else {
                        DisplayUtils.dp2px(activity, 100)
                    }
                    // Replaces the companion reference. The onDetachedFromWindow check keeps that
                    // reference from being cleared by an older overlay.
                    instance = TouchRecordView(activity)
                    decorView.addView(instance)
                    instance?.let { v ->
                        val lp = v.layoutParams as FrameLayout.LayoutParams
                        lp.width = mWidth
                        lp.height = mHeight
                        // END with no vertical gravity keeps the overlay at the top end corner.
                        lp.gravity = Gravity.END
                        v.layoutParams = lp
                    }
                }
            } catch (ignore: Throwable) {
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clears the reference only when it still points here, so an older overlay that detaches
        // does not drop a newer one.
        if (instance === this) instance = null
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        try {
            // Only the down event is logged. x is the screen-relative rawX, while y is relative to
            // this overlay.
            if (ev?.action == MotionEvent.ACTION_DOWN) {
                addRecord(ev.rawX.toString(), ev.y.toString())
            }
        } catch (ignore: Throwable) {
        }
        // Returns super's result rather than claiming the event, so the touch handling goes on as
        // usual.
        return super.onInterceptTouchEvent(ev)
    }
}
