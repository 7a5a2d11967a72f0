package com.pelrizo.happlaylet.drama

import com.pelrizo.happlaylet.model.ApiResponse
import com.pelrizo.happlaylet.model.SignData
import com.pelrizo.happlaylet.model.SignReward
import com.pelrizo.happlaylet.model.SupervisorConfig
import com.pelrizo.happlaylet.model.TaskList
import com.pelrizo.happlaylet.model.UpdateInfo
import com.pelrizo.support.data.ApiHost
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Base URL for release builds and for test builds. The paths below are relative to it, so none of
 * them starts with a slash.
 */
@ApiHost(releaseUrl = "https://svc.alpha.example/", testUrl = "https://svc-staging.alpha.example/")
interface ApiWzr {
    /**
     * The data is nullable: the server may answer with no supervisor config.
     */
    @GET("config/supervisor")
    suspend fun fetchConfig(): ApiResponse<SupervisorConfig?>

    @GET("task/list")
    suspend fun getTaskList(): ApiResponse<TaskList>

    /**
     * The week's sign-in days, whether today is signed ([SignData.isSignIn] 1) and the row's title.
     */
    @GET("sign/info")
    suspend fun getSignInfo(): ApiResponse<SignData>

    /**
     * Signs today in and grants its award.
     */
    @POST("sign/reward")
    suspend fun getSignReward(): ApiResponse<SignReward?>

    /**
     * The order-incentive card: "title", "desc" (HTML) and "rewardTxt" (blank when nothing is to be claimed).
     */
    @GET("order/card")
    suspend fun getOrderCard(): ApiResponse<Map<String, String?>>

    /**
     * Claims the order-incentive award. The data is typed Any? and carries no shape, so callers
     * can only go by the code.
     */
    @POST("order/receive")
    suspend fun receiveOrderReward(): ApiResponse<Any?>

    /**
     * The app's stop notice ([UpdateInfo]), if any.
     */
    @GET("app/stop")
    suspend fun getUpdateInfo(): ApiResponse<UpdateInfo?>
}
