package com.pelrizo.support.ad.ks.platform

import android.app.Application
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.kwad.sdk.api.KsAdSDK
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.AdPlatform
import com.pelrizo.support.ad.base.provider.AdPlatformProvider
import com.pelrizo.support.ad.base.provider.str
import com.pelrizo.support.ad.base.provider.strings
import com.pelrizo.support.ad.ks.bidding.KsBiddingAd

class KsPlatform : AdPlatformProvider {
    override val platform = AdPlatform.KS

    override fun init(application: Application) {
        KsAdSDK.init(application, AdManager.appInfo()?.ks?.appid)
    }

    @Suppress("UNCHECKED_CAST")
    override fun createAdInfo(adKey: String, item: JsonObject): AdInfo = KsBiddingAd(
        adKey, item.str("adId")?.toIntOrNull(), item.str("sid") ?: "", item.str("or"), item.str("pmt") ?: "",
        item.str("adnt"), item.strings("sus") ?: emptyList(), item.strings("cus") ?: emptyList(),
        item.get("ext")?.takeIf { it.isJsonObject }?.let { Gson().fromJson(it, Map::class.java) as Map<String, Any?> },
        item.str("sdkExt"), item.str("gid")
    )
}
