package com.pelrizo.support.adp.reward.model

import com.pelrizo.support.ad.base.loader.AdLoaderHolder

/**
 * A loaded reward ad in a cache: its [wrapper], the ad key it was loaded for and when ([cacheTime], epoch
 * millis). A disabled one ([enable] false) is not shown.
 */
class RewardWrapperModel(val wrapper: AdLoaderHolder<*, *>, val adKey: String, val cacheTime: Long) {
    /**
     * Every model starts enabled; only a later assignment disables it.
     */
    var enable: Boolean = true
}
