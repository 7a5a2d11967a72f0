package com.pelrizo.support.ad.base.wrapper

import android.content.Context
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.event.AdEventTracker

interface AdWrapper {
    val context: Context

    // A slot blocked by the circuit breaker fails at once; otherwise the outcome is recorded
    fun loadAd(result: AdCallback) {
        if (this is ResultAd<*, *>) {
            // Only wrappers that implement ResultAd are checked by the breaker. Others always go
            // straight to checkAvailable.
            if (!AdManager.circuitBreaker().allows(this.adInfo)) {
                AdEventTracker.reportEvent(
                    AdManager.getContext(), "ads_wzr_event",
                    "当前代码位已被熔断_" + this.adInfo.adSlot + "_" + this.adInfo.adKey + "_" + this.adInfo.sid
                )
                result.onResult(false)
                return
            }
        }
        // The caller hears a load's outcome once: a cache or play failure that a loader reports
        // after its load reaches only the ad's listener.
        var answered = false
        checkAvailable {
            if (answered) return@checkAvailable
            answered = true
            if (this is ResultAd<*, *>) {
                // Each availability result reaches the breaker before the caller sees it.
                AdManager.circuitBreaker().record(this.adInfo, it)
            }
            result.onResult(it)
        }
    }

    fun show() {}
    fun isValid(): Boolean = true
    fun checkAvailable(callback: (Boolean) -> Unit)
}
