package com.pelrizo.support.ad.pangolin.platform

import android.app.Application
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.google.gson.JsonObject
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.AdPlatform
import com.pelrizo.support.ad.base.provider.AdPlatformProvider
import com.pelrizo.support.ad.base.provider.str
import com.pelrizo.support.ad.base.provider.strings
import com.pelrizo.support.ad.pangolin.info.PangolinAdInfo

class PangolinPlatform : AdPlatformProvider {
    override val platform = AdPlatform.PANGlE

    override fun init(application: Application) {
        TTAdSdk.init(application, AdManager.appInfo()?.tt?.appid)
    }

    override fun createAdInfo(adKey: String, item: JsonObject): AdInfo = PangolinAdInfo(
        adKey, item.str("sid"), item.str("adId")?.toIntOrNull(), item.str("gid"), item.str("pmt") ?: "",
        item.str("adnt"), item.str("or"), item.str("mediaExtra"), item.str("feed")?.toIntOrNull(),
        item.strings("sus"), item.strings("cus")
    )
}
