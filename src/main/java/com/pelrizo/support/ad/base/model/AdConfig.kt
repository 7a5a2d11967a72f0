package com.pelrizo.support.ad.base.model

/**
 * The server's ad config: bid URLs ([bdc]), the ad types settled by bidding ([bd]), the ad keys of the
 * splash ([sk]), reward ([pk], reward templates [rk]), interstitial ([ik]) and feed ([fk]) places, and the
 * ad keys each network serves, by adnt code ([adn]).
 */
data class AdConfig(
    val bdc: BiddingUrlInfo?,
    val bd: List<String>?,
    val sk: List<String>?,
    val pk: List<String>?,
    val rk: List<String>?,
    val ik: List<String>?,
    val fk: List<String>?,
    val adn: Map<String, List<String>>?
)

/**
 * The server's app config: the networks' app ids and the sub-channel.
 */
data class AppConfig(val appInfo: AppInfoModel?, val subChannel: String?)

/**
 * Holds one network's app id.
 */
data class AppIdConfig(val appid: String?)

data class BidInfo(val requestUrl: String?)

/**
 * The config as served: [ConfigData.dcne] is its text, for Vlog.d.
 */
class ConfigData(val dcne: String?)

/**
 * Both fields are nullable, so an answer without code or data still parses.
 */
class AdConfigResponse(val code: Int?, val data: ConfigData?)

class AppConfigResponse(val code: Int?, val data: ConfigData?)

/**
 * The ad groups of a load: each has the ad key and the server's items for it.
 */
class AdResponse(val ads: List<AdGroupData>?) {
    class AdGroupData(val adKey: String, val dataList: DataList?)

    /**
     * Items stay raw JsonObjects, and AdManager.createAdInfo reads "adSlot" and "pmt" from each.
     */
    class DataList(val list: List<com.google.gson.JsonObject>?)
}
