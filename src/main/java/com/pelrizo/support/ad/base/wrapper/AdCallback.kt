package com.pelrizo.support.ad.base.wrapper

import com.pelrizo.support.ad.base.AdInfo

/**
 * The outcome of loading the slot [ad]: true when an ad is ready.
 */
class AdCallback(val ad: AdInfo, private val onSuccess: (Boolean) -> Unit) {
    fun onResult(success: Boolean) = onSuccess(success)
}
