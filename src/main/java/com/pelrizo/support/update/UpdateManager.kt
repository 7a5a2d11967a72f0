package com.pelrizo.support.update

import android.app.Activity
import com.pelrizo.support.data.ApiHost
import com.pelrizo.support.data.BaseResult
import com.pelrizo.support.data.ServiceFactory
import com.pelrizo.support.utils.utils.DeviceUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * A newer version of the app: where to get it and whether it must be taken.
 */
class UpdateResponse(
    val versionCode: Long, val versionName: String?, val url: String?, val desc: String?, val forceUpgrade: Boolean
)

interface UpdateCallback {
    fun onUpdateFound(updateResponse: UpdateResponse)

    fun onNoUpdate()

    fun onError(errorMsg: String?, error: Throwable?)
}

@ApiHost(releaseUrl = "https://svc.alpha.example/", testUrl = "https://svc-staging.alpha.example/")
interface UpdateApi {
    @GET("app/update")
    fun check(@Query("versionCode") versionCode: Long): Call<BaseResult<UpdateResponse?>>
}

/**
 * Asks the server for the newest version; one newer than this app's is an update.
 */
object UpdateManager {
    fun update(activity: Activity, callback: UpdateCallback) {
        // Sent as the query and also compared locally, so an answer that is not newer than this
        // build is no update.
        val current = DeviceUtils.getVersionCode(activity)
        ServiceFactory.create(UpdateApi::class.java).check(current).enqueue(object : Callback<BaseResult<UpdateResponse?>> {
            override fun onResponse(call: Call<BaseResult<UpdateResponse?>>, response: Response<BaseResult<UpdateResponse?>>) {
                val answer = response.body()
                when {
                    // A missing body (an HTTP error or an empty answer) or a nonzero code is an
                    // error, with the server's message or the status, e.g. "HTTP 500".
                    answer == null || answer.code != 0 -> callback.onError(answer?.msg ?: "HTTP ${response.code()}", null)
                    // Equal or older versions and a null data both count as no update.
                    answer.data != null && answer.data.versionCode > current -> callback.onUpdateFound(answer.data)
                    else -> callback.onNoUpdate()
                }
            }

            // Network or parsing failure; the message may be null.
            override fun onFailure(call: Call<BaseResult<UpdateResponse?>>, t: Throwable) = callback.onError(t.message, t)
        })
    }
}
