package com.pelrizo.support.ad.baidu.wrapper

import android.content.Context
import com.baidu.mobads.sdk.api.SplashAd
import com.baidu.mobads.sdk.api.SplashInteractionListener

/**
 * A Baidu splash ad of one ad place, made once its listener is set.
 */
class BaiduSplashWrapper(private val context: Context, private val placeId: String) {
    var splashAd: SplashAd? = null
        private set

    fun setListener(listener: SplashInteractionListener) {
        // Each call makes a new SplashAd. load before this does nothing.
        splashAd = SplashAd(context, placeId, listener)
    }

    fun load() {
        splashAd?.load()
    }
}
