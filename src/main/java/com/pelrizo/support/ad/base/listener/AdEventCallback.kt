package com.pelrizo.support.ad.base.listener

import com.pelrizo.support.ad.base.AdInfo

/**
 * Events of a reward video.
 */
interface AdEventCallback {
    /**
     * Every event has an empty default, so an implementer overrides only the events it needs.
     */
    fun onLoaded(ad: AdInfo) {}

    fun onShow() {}

    fun onError(code: Int, msg: String) {}

    fun onVideoBarClick() {}

    /**
     * The reward is verified.
     */
    fun onSuccess() {}

    fun onClose(ad: AdInfo) {}

    fun onSkippedVideo() {}

    fun onVideoComplete() {}
}
