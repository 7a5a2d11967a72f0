package com.pelrizo.support.ad.base.loader

import com.pelrizo.support.ad.base.AdInfo

/**
 * A splash ad, shown into its container once loaded.
 */
interface SplashAdWrapper<I : AdInfo, A> : AdWrapper<I, A>
