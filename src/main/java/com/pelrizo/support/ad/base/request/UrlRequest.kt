package com.pelrizo.support.ad.base.request

import com.pelrizo.support.data.DataManager
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A GET of [url] whose answer is not needed, such as a tracking URL; sent like the data layer's requests,
 * so the domain mappings apply.
 */
class UrlRequest(private val url: String) : Runnable {
    override fun run() {
        runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().close()
        }
    }

    companion object {
        internal val client: OkHttpClient
            get() = DataManager.client
    }
}
