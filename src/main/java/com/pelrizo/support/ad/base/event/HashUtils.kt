package com.pelrizo.support.ad.base.event

import com.pelrizo.support.utils.utils.HashUtils as SupportHashUtils

object HashUtils {
    /**
     * Hands the text to the support library's HashUtils unchanged.
     */
    @JvmStatic
    fun encode(text: String): String = SupportHashUtils.encode(text)
}
