package com.pelrizo.support.ad.baidu.platform

import android.app.Application
import com.baidu.mobads.sdk.api.BDAdConfig
import com.google.gson.JsonObject
import com.pelrizo.support.ad.baidu.info.BaiduAdInfo
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.AdPlatform
import com.pelrizo.support.ad.base.provider.AdPlatformProvider
import com.pelrizo.support.ad.base.provider.str
import com.pelrizo.support.ad.base.provider.strings

class BaiduPlatform : AdPlatformProvider {
    override val platform = AdPlatform.BD

    override fun init(application: Application) {
        // appid is null when appInfo or its bd section is missing, and it is passed to the SDK as
        // is.
        BDAdConfig.Builder().setAppsid(AdManager.appInfo()?.bd?.appid).build(application).init()
    }

    /**
     * An adId that is not an integer becomes null. A missing pmt becomes "", which sends createAd
     * to the feed loader.
     */
    override fun createAdInfo(adKey: String, item: JsonObject): AdInfo = BaiduAdInfo(
        adKey, item.str("sid"), item.str("adId")?.toIntOrNull(), item.str("gid"), item.str("pmt") ?: "",
        item.str("adnt"), item.str("or"), item.str("tag"), item.strings("sus"), item.strings("cus")
    )
}
