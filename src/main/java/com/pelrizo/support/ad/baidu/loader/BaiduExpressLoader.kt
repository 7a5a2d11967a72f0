package com.pelrizo.support.ad.baidu.loader

import android.content.Context
import com.baidu.mobads.sdk.api.BaiduNativeManager

/**
 * Requests Baidu feed (express) ads for one ad place.
 */
class BaiduExpressLoader(context: Context, placeId: String) {
    private val manager = BaiduNativeManager(context, placeId)
    private var listener: BaiduNativeManager.ExpressAdListener? = null

    fun setAdListener(listener: BaiduNativeManager.ExpressAdListener) {
        this.listener = listener
    }

    /**
     * With no listener set, the request is skipped silently, so call setAdListener first.
     */
    fun requestAd() {
        listener?.let { manager.loadExpressAd(it) }
    }
}
