package com.pelrizo.happlaylet.api

import com.pelrizo.happlaylet.model.ApiResponse
import com.pelrizo.support.data.ApiHost
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Release and test builds use the same stats host, so test builds report there as well.
 */
@ApiHost(releaseUrl = "https://stats.alpha.example/", testUrl = "https://stats.alpha.example/")
interface ApiReport {
    /**
     * type and message are sent as form fields in the body.
     */
    @FormUrlEncoded
    @POST("report")
    fun report(@Field("type") type: String, @Field("message") message: String): Call<ApiResponse<Any?>>
}
