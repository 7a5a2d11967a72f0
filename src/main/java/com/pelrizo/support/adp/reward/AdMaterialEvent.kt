package com.pelrizo.support.adp.reward

/**
 * When an ad's material is reported: loaded into the cache, shown, clicked.
 */
enum class AdMaterialEvent(val action: String) {
    PRE("pre"),
    SHOW("show"),
    CLICK("click")
}

/**
 * How the tiered cache chose its layers: exploring, or around the weight bid.
 */
enum class LoadMode(val type: Int) {
    /**
     * The mode's number is [type], not the ordinal: Explore 1, LAYER 2.
     */
    Explore(1),
    LAYER(2)
}
