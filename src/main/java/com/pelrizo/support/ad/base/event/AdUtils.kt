package com.pelrizo.support.ad.base.event

import android.os.Handler
import android.os.Looper

object AdUtils {
    /**
     * Created on first use.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * The main thread's handler.
     */
    @JvmStatic
    fun getHandler(): Handler = mainHandler

    /**
     * E.g. ["a", "b"] becomes "a,b", the form that AdApi.loadAds takes.
     */
    fun Array<String>.toFixStr(): String = joinToString(",")
}
