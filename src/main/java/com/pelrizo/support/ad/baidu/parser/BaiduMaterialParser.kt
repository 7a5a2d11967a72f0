package com.pelrizo.support.ad.baidu.parser

import com.baidu.mobads.sdk.api.RewardVideoAd

/**
 * Reads the material of a loaded reward video from the SDK's ad data.
 */
class BaiduMaterialParser(private val ad: RewardVideoAd?) {
    /**
     * A null ad or a missing key gives null. Other values are turned into strings with toString.
     */
    fun getTitle(): String? = ad?.getAdDataForKey("title")?.toString()

    fun getDescription(): String? = ad?.getAdDataForKey("desc")?.toString()

    fun getImageUrl(): String? = ad?.getAdDataForKey("image")?.toString()

    fun getActUrl(): String? = ad?.getAdDataForKey("act_url")?.toString()

    fun getPackageName(): String? = ad?.getAdDataForKey("app_package")?.toString()
}
