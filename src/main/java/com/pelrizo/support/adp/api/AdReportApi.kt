package com.pelrizo.support.adp.api

import com.pelrizo.support.adp.config.FilterResponse
import com.pelrizo.support.data.ApiHost
import com.pelrizo.support.data.BaseResult
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

@ApiHost(releaseUrl = "https://ads.alpha.example/", testUrl = "https://ads-staging.alpha.example/")
interface AdReportApi {
    @FormUrlEncoded
    @POST("report/ad")
    fun uploadAdReport(
        @Field("adId") adId: String, @Field("adValue") adValue: String?, @Field("sourceType") sourceType: String,
        @Field("codeId") codeId: String, @Field("action") action: String, @Field("actionType") actionType: String,
        @Field("pkg") pkg: String, @Field("platform") platform: Int, @Field("desc") desc: String,
        @Field("material") material: String, @Field("scheme") scheme: String, @Field("downloadUrl") downloadUrl: String,
        @Field("h5") h5: String, @Field("name") name: String, @Field("bundle") bundle: String,
        @Field("version") version: String, @Field("company") company: String, @Field("uuid") uuid: String?,
        @Field("actUrl") actUrl: String
    ): Call<BaseResult<Any?>>

    /**
     * The network/format filter for this device (as [RiskSdkFilterModel] text).
     */
    @FormUrlEncoded
    @POST("filter/diadal")
    fun getDasspDiadal(
        @Field("pkg") pkg: String, @Field("smdid") smdid: String?, @Field("gpsLC") gpsLC: String?,
        @Field("netLC") netLC: String?, @Field("locationEnable") locationEnable: String
    ): Call<FilterResponse>

    /**
     * The disabled price ranges per network (as FilterScope text).
     */
    @FormUrlEncoded
    @POST("filter/addks")
    fun getDasspAddks(@Field("pkg") pkg: String, @Field("smdid") smdid: String?): Call<FilterResponse>

    /**
     * The blocked formats per network (as FilterAdnPmtModel text).
     */
    @FormUrlEncoded
    @POST("filter/bdnaa")
    fun getBdnaa(@Field("pkg") pkg: String, @Field("smdid") smdid: String?): Call<FilterResponse>

    @FormUrlEncoded
    @POST("report/req-log")
    fun adReqLog(@Field("log") log: String): Call<BaseResult<Any?>>

    @FormUrlEncoded
    @POST("report/cache")
    fun uploadCacheInfo(
        @Field("uid") uid: String, @Field("showBid") showBid: String?, @Field("rewardCache") rewardCache: String,
        @Field("adLog") adLog: String, @Field("bidType") bidType: String, @Field("bidCache") bidCache: String,
        @Field("loopCache") loopCache: String, @Field("pkg") pkg: String
    ): Call<BaseResult<Any?>>

    @FormUrlEncoded
    @POST("report/value")
    fun recordeValue(@Field("v") value: String): Call<BaseResult<String>>
}
