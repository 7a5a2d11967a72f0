package com.pelrizo.support.ad.ks.slot

/**
 * Implemented by the ad holders; returns null until an ad has loaded.
 */
interface EcpmProvider {
    /**
     * @return 广告的 eCPM，未加载时为 null
     */
    fun getEcpm(): Int?
}
