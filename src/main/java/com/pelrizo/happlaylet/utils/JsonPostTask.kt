package com.pelrizo.happlaylet.utils

import com.pelrizo.support.data.DataManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * POSTs [json] to [url] through the data layer's client (so its host mappings apply); the answer is not read.
 */
class JsonPostTask(private val url: String, private val json: String) : Runnable {
    override fun run() {
        runCatching {
            val request = Request.Builder().url(url).post(json.toRequestBody("application/json".toMediaType())).build()
            // close() frees the connection since the body is never read. Any failure, including a
            // malformed URL, is swallowed. execute() blocks the running thread.
            DataManager.client.newCall(request).execute().close()
        }
    }
}
