package com.pelrizo.support.ad.business.api

import com.pelrizo.support.data.ApiHost
import com.pelrizo.support.data.BaseResult
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

@ApiHost(releaseUrl = "https://ads.alpha.example/", testUrl = "https://ads-staging.alpha.example/")
interface AdPromptRequest {
    /**
     * Tells the ad server that the clipboard holds text, at [timestamp] (epoch millis); it answers with the
     * mantle switches to use.
     */
    @FormUrlEncoded
    @POST("ad/prompt")
    fun setTimestamp(@Field("timestamp") timestamp: String): Call<BaseResult<MantleSwitches?>>

    /**
     * The mantle switches that the ad server has for the app now, asked when the mantle starts.
     */
    @GET("ad/mantle")
    fun switches(): Call<BaseResult<MantleSwitches?>>

    /**
     * 1 turns the protection on for the GDT, Pangle, Kuaishou and other landing pages; [chance] is the number
     * of keyboard shows before resumed pages are tracked.
     */
    class MantleSwitches(val gt: Int?, val tt: Int?, val ks: Int?, val sm: Int?, val chance: Int?)
}
