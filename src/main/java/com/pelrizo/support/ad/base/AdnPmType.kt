package com.pelrizo.support.ad.base

/**
 * The ad format of a slot (its pmt): feed, interstitial, banner, splash, reward video, full-screen video.
 */
enum class AdnPmType(val value: String) {
    /**
     * AdnRegistry.isBlocked matches these values as text against an item's pmt.
     */
    AdnPmTypeXxl("1"),
    AdnPmTypeCp("2"),
    AdnPmTypeHf("3"),
    AdnPmTypeKp("4"),
    AdnPmTypeJlsp("5"),
    AdnPmTypeQpsp("6")
}
