/*
 * Reads the "ad_ck_city_switch" online parameter from RemoteConfig and reports true only when it
 * is exactly "1". A null or blank value, any other text, or a thrown exception all give false.
 */
package com.pelrizo.happlaylet.settings

/**
 * 判断是否是城市访问
 */
object CitySwitch {

    fun isCitySwitchOn(): Boolean {
        try {
            val data = RemoteConfig.getOnlineParams("ad_ck_city_switch")
            if (!data.isNullOrBlank()) {
                return data=="1"
            }
            return false
        } catch (e: Throwable) {
            return false
        }
    }
}
