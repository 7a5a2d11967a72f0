// Part of the Fetch2 replacement (see Fetch): the HTTP side, through the given OkHttp client.
package com.tonyodev.fetch2okhttp

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class OkHttpDownloader(private val client: OkHttpClient) {
    fun open(url: String): Response = client.newCall(Request.Builder().url(url).build()).execute()
}
