package com.pelrizo.support.ad.base.wrapper

import com.pelrizo.support.ad.base.AdInfo

/**
 * Gives a wrapper's source AdInfo, for circuit breaking and bid settlement, and the SDK's ad it loaded.
 */
interface ResultAd<T, Z> where T : AdInfo {
    val adInfo: T
    val ad: Z?
}
