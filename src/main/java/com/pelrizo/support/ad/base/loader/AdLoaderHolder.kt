package com.pelrizo.support.ad.base.loader

import android.app.Activity
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.listener.AdEventCallback

/**
 * A reward video.
 */
interface AdLoaderHolder<I : AdInfo, A> : AdWrapper<I, A> {
    /**
     * Takes the reward video's events, which AdEventCallback lists.
     */
    fun setListener(listener: AdEventCallback)

    fun show(activity: Activity)
}
