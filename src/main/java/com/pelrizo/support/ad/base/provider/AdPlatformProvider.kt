package com.pelrizo.support.ad.base.provider

import android.app.Application
import com.google.gson.JsonObject
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdPlatform

/**
 * One ad network: starts its SDK when AdManager.addPlatform adds it, and turns the server's items of its
 * [platform] into its slots.
 */
interface AdPlatformProvider {
    val platform: AdPlatform

    fun init(application: Application)

    fun createAdInfo(adKey: String, item: JsonObject): AdInfo?
}
