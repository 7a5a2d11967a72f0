package com.pelrizo.support.ad.base.m

import com.pelrizo.support.ad.base.model.AdGroup

interface AdLoadListener {
    /**
     * AdManager.loadAdByKeys treats both empty and failed as no groups.
     */
    fun onLoadEmpty()

    fun onLoadFailed(ids: Array<out String?>, message: String?, throwable: Throwable?)

    fun onLoadSuccessful(ad: MutableList<AdGroup>)
}
