package com.pelrizo.support.ad.gdt.platform

import android.app.Application
import com.google.gson.JsonObject
import com.qq.e.comm.managers.GDTAdSdk
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.AdPlatform
import com.pelrizo.support.ad.base.provider.AdPlatformProvider
import com.pelrizo.support.ad.base.provider.str
import com.pelrizo.support.ad.base.provider.strings
import com.pelrizo.support.ad.gdt.info.GdtAdInfo

class GdtPlatform : AdPlatformProvider {
    override val platform = AdPlatform.GDT

    override fun init(application: Application) {
        GDTAdSdk.init(application, AdManager.appInfo()?.gdt?.appid)
    }

    override fun createAdInfo(adKey: String, item: JsonObject): AdInfo = GdtAdInfo(
        adKey, item.str("sid"), item.str("adId")?.toIntOrNull(), item.str("gid"), item.str("pmt") ?: "",
        item.str("adnt"), item.str("or"), GdtAdInfo.Params(item.str("tk")), item.strings("sus"), item.strings("cus")
    )
}
