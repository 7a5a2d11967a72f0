package com.pelrizo.support.adp.api

import com.pelrizo.support.data.ApiHost
import com.pelrizo.support.data.BaseResult
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The release and test hosts are the same, so launch state 2 gives this service the same base URL.
 */
@ApiHost(releaseUrl = "https://stats.alpha.example/", testUrl = "https://stats.alpha.example/")
interface AppApi {
    @FormUrlEncoded
    @POST("app/force")
    fun appForce(
        @Field("imei") imei: String?, @Field("channel") channel: String?, @Field("androidId") androidId: String?
    ): Call<BaseResult<Int?>>

    @FormUrlEncoded
    @POST("app/vstr")
    fun appVstr(@Field("v") value: String): Call<BaseResult<String>>

    @FormUrlEncoded
    @POST("app/start")
    fun appStart(
        @Field("imei") imei: String?, @Field("channel") channel: String?, @Field("androidId") androidId: String?,
        @Field("jlgy") jlgy: Int?
    ): Call<BaseResult<PackageModel>>

    /**
     * The package of the app as the server knows it.
     */
    class PackageModel(val packageName: String?)
}
