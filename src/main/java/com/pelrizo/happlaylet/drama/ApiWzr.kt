package com.pelrizo.happlaylet.drama

import com.pelrizo.happlaylet.model.ApiResponse
import com.pelrizo.happlaylet.model.SupervisorConfig
import com.pelrizo.support.data.ApiHost
import retrofit2.http.GET

@ApiHost(releaseUrl = "https://svc.alpha.example/", testUrl = "https://svc-staging.alpha.example/")
interface ApiWzr {
    @GET("config/supervisor")
    suspend fun fetchConfig(): ApiResponse<SupervisorConfig?>
}
