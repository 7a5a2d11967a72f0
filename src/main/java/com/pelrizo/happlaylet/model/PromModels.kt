package com.pelrizo.happlaylet.model

/**
 * A cached download ad offered to the promotion: its slot, the id this query gave it ([gid]), the app it offers and
 * its action type ([actUrl]).
 */
class PromAdInfo(val adSlot: String, val gid: String?, val packageName: String?, val actUrl: String?)

/**
 * The server's promotion task: the ad it picked ([packageInfo]), the click price, the day's claims and the cash
 * amount it shows.
 */
class PromTaskDetail(
    val packageInfo: CcInfo?, val zgCpc: String?, val userDayTimes: Int?, val dayTimes: Int?, val cashNum: String?
)

/**
 * The promoted app: its package, the [gid] of the ad that offers it, the ad's action type.
 */
class CcInfo(val packageName: String?, val gid: String?, val actUrl: String?)
