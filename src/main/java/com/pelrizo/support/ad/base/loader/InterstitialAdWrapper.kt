package com.pelrizo.support.ad.base.loader

import android.app.Activity
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.listener.InterstitialAdListener

/**
 * An interstitial or full-screen ad.
 */
interface InterstitialAdWrapper<I : AdInfo, A> : AdWrapper<I, A> {
    /**
     * One listener type serves both interstitial and full-screen ads.
     */
    fun setListener(listener: InterstitialAdListener)

    fun show(activity: Activity)
}
