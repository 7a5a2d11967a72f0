package com.pelrizo.support.ad.ks.model

/**
 * The ad server's answer to a Kuaishou bid: the price to report on a win ([wp]) with the second price
 * ([wsp]); on a loss, the winner's price ([fp]), network type ([fat], 2 = another network) and name ([fan]),
 * and whether it was clicked ([fhc]) and shown ([fhs]).
 */
class KsBidResult(
    val wp: Long,
    val wsp: Long,
    val fp: Int,
    val fat: Int,
    val fan: String?,
    val fhc: Int,
    val fhs: Int
)
