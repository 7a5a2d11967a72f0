package com.pelrizo.happlaylet.drama

import com.pelrizo.happlaylet.model.ApiResponse
import com.pelrizo.happlaylet.model.UserInfo
import com.pelrizo.support.data.ApiHost
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

@ApiHost(releaseUrl = "https://svc.alpha.example/", testUrl = "https://svc-staging.alpha.example/")
interface ApiService {
    @FormUrlEncoded
    @POST("user/info")
    fun getUserInfo(@Field("type") type: String): Call<ApiResponse<UserInfo>>
}
