package com.pelrizo.support.adp.listener

import com.pelrizo.support.ad.base.AdInfo

/**
 * Events of a reward ad shown through RewardAdManager.
 */
interface AdListener {
    /**
     * Every event has an empty default, so an implementation overrides only those it needs.
     */
    fun onLoaded(ad: AdInfo) {}

    fun onShow() {}

    fun onVideoBarClick() {}

    fun onComplete() {}

    /**
     * The reward is verified.
     */
    fun onSuccess() {}

    fun onSkippedVideo() {}

    fun onClose(ad: AdInfo) {}

    fun onError(msg: String) {}
}
