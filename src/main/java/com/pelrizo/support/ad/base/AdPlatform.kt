package com.pelrizo.support.ad.base

/**
 * The ad networks, with the code each uses in ad slots and configs.
 */
enum class AdPlatform(val value: String) {
    /**
     * AdManager matches this value against an item's adSlot, and CircuitBreaker matches it against
     * a fuse rule's platform.
     */
    PANGlE("tt"),
    GDT("gt"),
    KS("ks"),
    BD("bd")
}
