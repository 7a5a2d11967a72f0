package com.pelrizo.happlaylet.utils

import android.content.Context
import com.pelrizo.support.ad.base.AdInfo

class AdLoader(context: Context) {
    private var pendingAd: AdInfo? = null

    fun preload() {
    }

    fun clearAd() {
        pendingAd = null
    }
}
