package com.pelrizo.support.ad.base.loader

import android.view.View
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.wrapper.AdCallback
import com.pelrizo.support.ad.base.wrapper.ResultAd
import com.pelrizo.support.ad.base.wrapper.AdWrapper as BaseAdWrapper

/**
 * One network's ad for the slot [adInfo]: [loadAd] fetches the SDK's ad into [ad]. Loads from the library go
 * through [BaseAdWrapper.loadAd], which applies the fuse first.
 */
interface AdWrapper<I : AdInfo, A> : BaseAdWrapper, ResultAd<I, A> {
    fun loadAd(result: (Boolean) -> Unit)

    /**
     * Checking availability loads the ad, and the callback gets the result of that load.
     */
    override fun checkAvailable(callback: (Boolean) -> Unit) = loadAd(callback)

    fun bindCallback(callback: AdCallback) {}

    /**
     * The ad's view, for the formats that have one.
     */
    fun getAdView(): View? = null

    /**
     * Empty by default, so wrappers with nothing to free need not override it.
     */
    fun destroy() {}
}
