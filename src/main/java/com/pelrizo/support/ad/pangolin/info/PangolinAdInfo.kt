package com.pelrizo.support.ad.pangolin.info

import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdPlatform

/**
 * A Pangle slot as the ad server gives it: [sid] is the code id, [mediaExtra] the extra data for reward
 * verification, [feed] 1 for a feed (self-rendered) ad, else express; [sus]/[cus] are the show/click tracking
 * URLs.
 */
class PangolinAdInfo(
    override val adKey: String,
    override val sid: String?,
    override val adId: Int?,
    override val gid: String?,
    override val pmt: String,
    override val adnt: String?,
    override val or: String?,
    val mediaExtra: String?,
    private val feed: Int?,
    private val sus: List<String>?,
    private val cus: List<String>?
) : AdInfo {
    override val adSlot: String
        get() = AdPlatform.PANGlE.value

    fun isFeedAd(): Boolean = feed == 1

    fun reportShow() {
        sus?.forEach { trackUrl(replaceMacros(it)) }
    }

    fun reportClick() {
        cus?.forEach { trackUrl(replaceMacros(it)) }
    }
}
