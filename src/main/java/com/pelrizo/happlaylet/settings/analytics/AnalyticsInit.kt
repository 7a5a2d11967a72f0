package com.pelrizo.happlaylet.settings.analytics

import android.app.Application

/**
 * Process-start hook for analytics. Umeng and AppLog are started by StartActivity after the privacy
 * agreement, so nothing is collected here before that consent.
 */
object AnalyticsInit {
    /**
     * Left empty: anything started here would collect data before the privacy consent.
     */
    fun init(application: Application) {
    }
}
