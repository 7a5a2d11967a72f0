package com.pelrizo.happlaylet.api

import com.pelrizo.happlaylet.model.ApiResponse
import com.pelrizo.happlaylet.model.RptConfigData
import com.pelrizo.support.data.ApiHost
import retrofit2.Call
import retrofit2.http.GET

/**
 * The same host in both builds, so this config never comes from a test server.
 */
@ApiHost(releaseUrl = "https://stats.alpha.example/", testUrl = "https://stats.alpha.example/")
interface ApiRpt {
    @GET("config/rpt")
    fun getConfig(): Call<ApiResponse<RptConfigData>>
}
