/*
 * Declares a Retrofit service whose single form-encoded POST to app/config sends one key field and
 * yields the body as a String.
 */
package app.config.api

import com.pelrizo.support.data.ApiHost
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

@ApiHost(
    releaseUrl = "https://service.example/",
    testUrl = "https://service-test.example/"
)
interface AppConfigApi {
    @FormUrlEncoded
    @POST("app/config")
    fun getAppConfig(@Field("key") key: String): Call<String>
}
