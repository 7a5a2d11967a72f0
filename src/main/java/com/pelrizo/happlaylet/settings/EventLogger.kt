package com.pelrizo.happlaylet.settings

import android.content.Context
import com.umeng.analytics.MobclickAgent

/**
 * The app's analytics events, sent through Umeng with [value] as the label.
 */
object EventLogger {
    /**
     * Relies on Umeng having been started by StartActivity after the privacy agreement.
     */
    fun logEvent(context: Context, event: String, value: String) {
        MobclickAgent.onEvent(context, event, value)
    }
}
