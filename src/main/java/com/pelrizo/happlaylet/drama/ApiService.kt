package com.pelrizo.happlaylet.drama

import com.pelrizo.happlaylet.model.ApiResponse
import com.pelrizo.happlaylet.model.BaseResponse
import com.pelrizo.happlaylet.model.LoginInfo
import com.pelrizo.happlaylet.model.UserInfo
import com.pelrizo.happlaylet.model.UserInfoSnapshot
import com.pelrizo.support.data.ApiHost
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Release builds use the main host and test builds the staging host.
 */
@ApiHost(releaseUrl = "https://svc.alpha.example/", testUrl = "https://svc-staging.alpha.example/")
interface ApiService {
    /**
     * Returns a Call rather than suspending, so the caller chooses whether to execute or enqueue
     * it.
     */
    @FormUrlEncoded
    @POST("user/info")
    fun getUserInfo(@Field("type") type: String): Call<ApiResponse<UserInfo>>

    /**
     * Stores a client setting or report ([type], [value]) on the server.
     */
    @FormUrlEncoded
    @POST("user/settings")
    fun saveSettings(@Field("type") type: String, @Field("value") value: String): Call<Any>

    /**
     * How this device logs in ([LoginInfo]).
     */
    @FormUrlEncoded
    @POST("user/login-info")
    fun getLoginInfo(@Field("channel") channel: String): Call<ApiResponse<LoginInfo>>

    /**
     * Logs in with the install params ([userData]), the device token ([did]) and a sign-in auth code ([token]).
     */
    @FormUrlEncoded
    @POST("user/login")
    fun loginByToken(
        @Field("userData") userData: String, @Field("did") did: String?, @Field("token") token: String
    ): Call<ApiResponse<UserInfoSnapshot>>

    /**
     * Binds the WeChat or Alipay account ([type] "1"/"2") of [code], or reports why the sign-in failed ([error]).
     */
    @FormUrlEncoded
    @POST("user/bind")
    fun bindThirdAuth(@Field("code") code: String?, @Field("type") type: String?, @Field("error") error: String?): Call<BaseResponse>

    /**
     * The device info goes as one form field, in whatever format the caller built.
     */
    @FormUrlEncoded
    @POST("user/device")
    fun reportDevice(@Field("info") info: String): Call<Any>

    /**
     * The whole app list goes in one form field, so a long list makes a large body.
     */
    @FormUrlEncoded
    @POST("user/apps")
    fun uploadAppList(@Field("apps") apps: String): Call<Any>
}
