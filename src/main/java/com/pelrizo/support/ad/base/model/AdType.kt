package com.pelrizo.support.ad.base.model

/**
 * Uses the same keys as AdFormType, plus SPLASH.
 */
enum class AdType(val key: String) {
    INTERSTITIAL("interstitial"),
    SPLASH("splash"),
    REWARD("reward"),
    FULL("full"),
    INFO("info")
}
