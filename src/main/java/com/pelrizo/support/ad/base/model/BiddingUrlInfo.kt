package com.pelrizo.support.ad.base.model

import com.google.gson.annotations.SerializedName

/**
 * type to bid url
 */
data class BiddingUrlInfo(
    @SerializedName("g") val gdtBidInfo: BidInfo?,
    @SerializedName("b") val baiduBidInfo: BidInfo?,
    @SerializedName("k") val ksBidInfo: BidInfo?
)
