package com.pelrizo.support.ad.base.api

import com.pelrizo.support.ad.base.model.AdConfigResponse
import com.pelrizo.support.ad.base.model.AdResponse
import com.pelrizo.support.ad.base.model.AppConfigResponse
import com.pelrizo.support.data.ApiHost
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

@ApiHost(releaseUrl = "https://ads.alpha.example/", testUrl = "https://ads-staging.alpha.example/")
interface AdApi {
    @GET("ad/config")
    fun adConfig(): Call<AdConfigResponse>

    @GET("ad/app-config")
    fun appConfig(): Call<AppConfigResponse>

    /**
     * The ad groups of the comma-separated ad keys.
     */
    @FormUrlEncoded
    @POST("ad/load")
    fun loadAds(@Field("ids") ids: String): Call<AdResponse>

    /**
     * The server's bid for one more slot of [type], if it has one.
     */
    @GET("ad/bid")
    fun bid(@Query("type") type: String): Call<AdResponse>
}
