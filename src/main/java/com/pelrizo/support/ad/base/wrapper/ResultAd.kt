package com.pelrizo.support.ad.base.wrapper

import com.pelrizo.support.ad.base.AdInfo

/**
 * Gives a wrapper's source AdInfo, for circuit breaking and bid settlement.
 */
interface ResultAd<T, Z> where T : AdInfo {
    val ad: T
    val result: Z
}
