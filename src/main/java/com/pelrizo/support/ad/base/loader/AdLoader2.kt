package com.pelrizo.support.ad.base.loader

import android.app.Activity
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.listener.AdListener2

/**
 * An interstitial or full-screen ad.
 */
interface AdLoader2<I : AdInfo, A> : AdWrapper<I, A> {
    fun setListener(listener: AdListener2)

    fun show(activity: Activity)
}
