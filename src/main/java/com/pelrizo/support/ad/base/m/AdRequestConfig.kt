package com.pelrizo.support.ad.base.m

/**
 * How a load of ad groups by key is made: [timeoutMillis] before it gives up with what it has.
 */
class AdRequestConfig(val timeoutMillis: Long) {
    companion object {
        @JvmField
        val DefaultRequestConfig = AdRequestConfig(10_000L)
    }
}
