package com.pelrizo.happlaylet.utils.urlprobe

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pelrizo.happlaylet.model.ProbeRequest
import com.pelrizo.happlaylet.model.ProbeResult
import com.pelrizo.happlaylet.settings.RemoteConfig
import com.pelrizo.support.adp.reward.model.RewardWrapperModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class UrlProbe {

    /**
     * This flips on the first start with a model, so each instance probes at most once, even if
     * the roll or the hosts skip it.
     */
    private var enabled = true

    private val results = ArrayList<ProbeResult>()

    private val gson = Gson()

    fun buildPayload(): String? {
        // Returns null before any probe finishes or if serialising or encoding throws.
        if (results.isEmpty()) {
            return null
        }
        return runCatching {
            val timestampInSeconds = System.currentTimeMillis() / 1000
            val probeRequest = ProbeRequest(results, timestampInSeconds)
            URLEncoder.encode(gson.toJson(probeRequest), "utf-8")
        }.getOrNull()
    }

    private fun getHostUrls() : String? {

        return RemoteConfig.getString("app_host_urls")
    }

    private fun isRefreshEnabled(): Boolean {
        // Missing, blank or non-integer config gives 100, which always passes; e.g. 30 passes when
        // nextInt is 0..29.
        val probability = runCatching { RemoteConfig.getString("app_refresh_urls_probability")?.takeIf { it.isNotBlank() }?.toInt() ?: 100 }
            .getOrDefault(100)
        return probability > Random.nextInt(0, 100)
    }

    /**
     * [enabled]避免重复执行，[hosts]为空不执行
     */
    fun start(rewardWrapperModel: RewardWrapperModel?) {
        if (rewardWrapperModel == null) {
            return
        }
        if (!enabled) {
            return
        }
        enabled = false

        if(!isRefreshEnabled()) return

        val hosts = getHostUrls();

        if (hosts.isNullOrBlank()) {
            return
        }
        runCatching {
            val urls = hosts.split(",")
            urls.forEach {
                // One coroutine runs per host; a failing host records status "-1" and its message
                // without stopping the others.
                GlobalScope.launch {
                    val result = ProbeResult()
                    result.url = it
                    runCatching {
                        val client = OkHttpClient().newBuilder()
                            .connectTimeout(5, TimeUnit.SECONDS)
                            .readTimeout(5, TimeUnit.SECONDS)
                            .writeTimeout(5, TimeUnit.SECONDS).build()
                        val invokeForUrl = client.newCall(Request.Builder().url("https://$it").build())
                            .execute()
                        val headers = invokeForUrl.headers
                        val headerObj = JsonObject()
                        headers.names().forEach { name ->
                            headers[name]?.let {
                                headerObj.addProperty(name, it)
                            }
                        }
                        result.response_head = gson.toJson(headerObj)
                        result.status_code = invokeForUrl.code.toString()
                        result.response = invokeForUrl.body?.string()
                    }.onFailure { e ->
                        result.status_code = "-1"
                        result.response = e.message
                    }
                    launch(Dispatchers.Main){
                        // results is only added to on the main thread.
                        results.add(result)
                    }
                }
            }
        }
    }
}
