package com.pelrizo.support.ad.base.listener

/**
 * Events of an interstitial or full-screen ad.
 */
interface InterstitialAdListener {
    /**
     * Every event has an empty default, so a listener overrides only the events it uses.
     */
    fun onLoaded() {}

    fun onRenderSuccess() {}

    fun onShow() {}

    fun onClick() {}

    fun onClose() {}

    fun onError(code: Int, msg: String) {}
}
