package com.pelrizo.happlaylet.drama

import com.pelrizo.happlaylet.model.ApiResponse
import com.pelrizo.happlaylet.model.CashInfo
import com.pelrizo.happlaylet.model.FriendList
import com.pelrizo.happlaylet.model.PromTaskDetail
import com.pelrizo.happlaylet.model.RewardData
import com.pelrizo.happlaylet.model.TaskReward
import com.pelrizo.happlaylet.model.WithdrawHisData
import com.pelrizo.happlaylet.model.WithdrawInfo
import com.pelrizo.support.data.ApiHost
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Release builds use the main host and test builds the staging host.
 */
@ApiHost(releaseUrl = "https://svc.alpha.example/", testUrl = "https://svc-staging.alpha.example/")
interface ApiReward {
    /**
     * Claims the reward of a watched reward video: [type] is the place (2 treasure box, 3 drama unlock,
     * 4 back-press, 5 sign-in, 6 daily active, 7 order incentive), [params] the ad's result.
     */
    @FormUrlEncoded
    @POST("reward/claim")
    suspend fun claimReward(@Field("type") type: Int, @FieldMap params: Map<String, String>): ApiResponse<RewardData?>

    /**
     * The same endpoint as the claim above, with scene sent as one more form field.
     */
    @FormUrlEncoded
    @POST("reward/claim")
    suspend fun claimReward(
        @Field("type") type: Int, @FieldMap params: Map<String, String>, @Field("scene") scene: Int
    ): ApiResponse<RewardData?>

    /**
     * As a suspend call it returns the parsed response directly, and a failed request throws at
     * the caller.
     */
    @GET("cash/info")
    suspend fun getCashInfo(): ApiResponse<CashInfo>

    /**
     * Counts a watched reward video towards the raffle.
     */
    @FormUrlEncoded
    @POST("cash/report")
    suspend fun reportReward(@FieldMap params: Map<String, String>): ApiResponse<Any?>

    /**
     * Draws the raffle that the watched reward videos earned.
     */
    @POST("cash/raffle")
    suspend fun drawRaffle(): ApiResponse<RewardData?>

    /**
     * taskId is sent as a form field; the reward part of the response may be null.
     */
    @FormUrlEncoded
    @POST("task/claim")
    suspend fun claimTask(@Field("taskId") taskId: Int): ApiResponse<TaskReward?>

    /**
     * The ad's result in params goes in the same form as pageName and taskId.
     */
    @FormUrlEncoded
    @POST("task/claim-ad")
    suspend fun claimAdTask(
        @Field("pageName") pageName: Int, @FieldMap params: Map<String, String>, @Field("taskId") taskId: Int
    ): ApiResponse<RewardData?>

    /**
     * The friends this user invited; [page] is the page cursor ("" for the first).
     */
    @GET("invite/friends")
    suspend fun getFriendList(@Query("page") page: String): ApiResponse<FriendList>

    /**
     * Name, card number and phone are sent in the form body, not in the URL.
     */
    @FormUrlEncoded
    @POST("user/verify")
    suspend fun verifyRealName(
        @Field("channel") channel: Int, @Field("name") name: String, @Field("cardId") cardId: String,
        @Field("phone") phone: String
    ): ApiResponse<Any?>

    /**
     * Tells the server the state of a reward place ([type]) after its reward was granted.
     */
    @FormUrlEncoded
    @POST("reward/sync")
    suspend fun syncRewardState(@Field("type") type: Int, @Field("state") state: Int): ApiResponse<Any?>

    /**
     * A plain GET with no parameters.
     */
    @GET("cash/withdraw/info")
    suspend fun getWithdrawInfo(): ApiResponse<WithdrawInfo>

    /**
     * Withdraws [cash] yuan through [channel]; the code says why a refused one was refused.
     */
    @FormUrlEncoded
    @POST("cash/withdraw")
    suspend fun withdraw(@Field("cash") cash: String, @Field("channel") channel: Int): ApiResponse<Any?>

    /**
     * The withdrawals made ([type] a channel, 0 for all); [page] is the page cursor ("" for the first).
     */
    @GET("cash/withdraw/history")
    suspend fun getWithdrawHistory(@Query("page") page: String, @Query("type") type: Int): ApiResponse<WithdrawHisData>

    /**
     * The promotion task for the cached download ads in [adParam] (URL-encoded JSON of PromAdInfo).
     */
    @FormUrlEncoded
    @POST("prom/task")
    suspend fun fetchPromTask(
        @Field(value = "adParam", encoded = true) adParam: String, @Field("type") type: Int, @Field("internal") internal: Int
    ): ApiResponse<PromTaskDetail>?

    /**
     * Claims the promotion once the promoted app was installed and used; [oaid] identifies the run.
     */
    @FormUrlEncoded
    @POST("prom/claim")
    suspend fun claimReward(
        @Field("oaid") oaid: String, @Field("actUrl") actUrl: String?, @Field("adSlot") adSlot: String?,
        @Field("pkgName") pkgName: String, @Field("type") type: Int, @Field("channel") channel: String,
        @Field("report") report: String?
    ): ApiResponse<TaskReward>

    /**
     * Reports the promotion run [oaid] reaching [step] (1 shown, 2 claim pressed, 3 ad shown, 4 installed, 5 opened).
     */
    @FormUrlEncoded
    @POST("prom/step")
    suspend fun reportStep(
        @Field("step") step: Int, @Field("oaid") oaid: String, @Field("actUrl") actUrl: String?,
        @Field("adSlot") adSlot: String?, @Field("pkgName") pkgName: String, @Field("type") type: Int,
        @Field("channel") channel: String, @Field("report") report: String?
    ): ApiResponse<Any?>

    /**
     * Retrofit leaves out a field whose value is null, so only the values given reach the server;
     * adSkipDur is always sent.
     */
    @FormUrlEncoded
    @POST("prom/report")
    suspend fun reportData(
        @Field("type") type: Int, @Field("totalDur") totalDur: String?, @Field("readRate") readRate: String?,
        @Field("prepareDur") prepareDur: String?, @Field("adPlayDur") adPlayDur: String?,
        @Field("adSkipDur") adSkipDur: Int, @Field("zgCpc") zgCpc: String?, @Field("value") valueStr: String
    ): ApiResponse<Any?>
}
