package com.pelrizo.support.ad.base.i

/**
 * The format of a cached ad, as stored with its material.
 */
enum class AdFormType(val value: String) {
    /**
     * Stored as the adFormType of the material cache row.
     */
    REWARD("reward"),
    FULL("full"),
    INTERSTITIAL("interstitial"),
    INFO("info")
}
