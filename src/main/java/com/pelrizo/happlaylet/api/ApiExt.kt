package com.pelrizo.happlaylet.api

import com.pelrizo.happlaylet.model.ApiResponse
import com.pelrizo.happlaylet.model.ExtConfigData
import com.pelrizo.support.data.ApiHost
import retrofit2.Call
import retrofit2.http.GET

/**
 * Release builds use the main host and test builds the staging host.
 */
@ApiHost(releaseUrl = "https://svc.alpha.example/", testUrl = "https://svc-staging.alpha.example/")
interface ApiExt {
    @GET("config/ext")
    fun getConfig(): Call<ApiResponse<ExtConfigData>>
}
