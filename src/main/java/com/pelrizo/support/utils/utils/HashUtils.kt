package com.pelrizo.support.utils.utils

import java.security.MessageDigest

object HashUtils {
    object Digest {
        /**
         * Lower-case hex MD5 of the UTF-8 bytes of [text].
         */
        @JvmStatic
        fun md5(text: String): String =
            MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * The same text always gives the same 32 hex characters.
     */
    @JvmStatic
    fun encode(text: String): String = Digest.md5(text)
}
