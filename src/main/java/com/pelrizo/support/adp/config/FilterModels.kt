package com.pelrizo.support.adp.config

/**
 * A price range (eCPM in fen) in which a network's ads are not loaded; an empty [max] has no upper end.
 */
data class VideoFilterItem(val min: String?, val max: String?)

/**
 * "1" blocks the format for the network: feed, interstitial, banner, splash, reward video, full-screen video.
 */
data class FilterOrgConfig(val xxl: String?, val cp: String?, val hf: String?, val kp: String?, val jlsp: String?, val qpsp: String?)

/**
 * A filter answer of the ad server: [data] is the filter's text, for Vlog.d.
 */
class FilterResponse(val code: Int?, val data: String?)

/**
 * The disabled price ranges of each network.
 */
class FilterScope(val disableKeys: VideoFilterInfoModel?)

/**
 * The app that the current reward ad opens: its package ([pgm]), deep link ([scheme]) and ad type.
 */
class OpenAdInfo(var pgm: String?, var scheme: String?, val adType: String)

/**
 * One load record of a slot, for the load log.
 */
class AdLogRecord(
    val taskId: String?,
    val groupIndex: Int,
    val adn: String,
    val isCache: Int,
    val price: String?,
    val adKey: String,
    val sid: String?,
    val isHit: Int,
    val isSuccess: Int,
    val loadType: Int,
    val time: Long
)
