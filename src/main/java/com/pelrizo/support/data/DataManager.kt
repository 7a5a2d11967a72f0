package com.pelrizo.support.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The data layer: Retrofit services whose base URL comes from their [ApiHost], sent through one OkHttp client
 * that rewrites hosts by the domain mappings and adds the device identity and the saved cookie to each request.
 */
object DataManager {
    private const val PREFS = "support_data"
    private const val KEY_COOKIE = "cookie"
    private const val KEY_COOKIE_EXPIRES = "cookie_expires"

    /**
     * Volatile so the interceptor, on OkHttp threads, sees the config set by init.
     */
    @Volatile
    private var config: DataConfig = DataConfig.Builder().build()
    private val domains = ConcurrentHashMap<String, String>()
    /**
     * One Retrofit per base URL. Cleared by init so that later services use the new launch state
     * and Gson. Services created before init keep their old Retrofit.
     */
    private val retrofits = ConcurrentHashMap<String, Retrofit>()
    private var cookie: String? = null
    private var cookieExpiresAt = 0L

    /**
     * Built on first use and shared by every Retrofit, so the timeouts and the interceptor apply
     * to all services.
     */
    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(RequestInterceptor)
            .build()
    }

    @JvmStatic
    fun init(dataConfig: DataConfig) {
        config = dataConfig
        updateDomains(dataConfig.domains)
        dataConfig.context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.let {
            cookie = it.getString(KEY_COOKIE, null)
            cookieExpiresAt = it.getLong(KEY_COOKIE_EXPIRES, 0L)
        }
        retrofits.clear()
    }

    @JvmStatic
    fun <T> create(service: Class<T>): T {
        val host = service.getAnnotation(ApiHost::class.java)
            ?: throw IllegalArgumentException("${service.name} has no @ApiHost")
        val baseUrl = if (config.launchState == 2) host.testUrl else host.releaseUrl
        val retrofit = retrofits.getOrPut(baseUrl) {
            val gsonBuilder = config.gsonBuilder
            // Registered on the config's builder each time a new base URL gets its Retrofit.
            config.stringAdapter?.let { gsonBuilder.registerTypeAdapter(String::class.java, it) }
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                .build()
        }
        return retrofit.create(service)
    }

    /**
     * Later mappings of the same host replace earlier ones.
     */
    @JvmStatic
    fun updateDomains(mappings: List<DomainMapping>) {
        for (mapping in mappings) {
            domains[mapping.from] = mapping.to
        }
    }

    /**
     * Keeps [value] and sends it as the Cookie header of every request until [expiresAt] (epoch millis).
     */
    @JvmStatic
    fun saveCookie(value: String, expiresAt: Long) {
        cookie = value
        cookieExpiresAt = expiresAt
        config.context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()
            ?.putString(KEY_COOKIE, value)?.putLong(KEY_COOKIE_EXPIRES, expiresAt)?.apply()
    }

    /**
     * Follows the mappings from [url]'s host (a mapped host may be mapped again) and returns the rewritten URL.
     */
    internal fun mapUrl(url: HttpUrl): HttpUrl {
        var result = url
        val seen = HashSet<String>()
        // seen ends cycles. With a→b and b→a, a request to a goes to b, then back to a, and stops
        // there.
        while (seen.add(result.host)) {
            val to = domains[result.host] ?: break
            // A target without a scheme keeps the request's scheme. A target without a port gets
            // its scheme's default port. Path and query are kept.
            val target = if (to.contains("://")) to.toHttpUrl() else "${result.scheme}://$to".toHttpUrl()
            result = result.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
        }
        return result
    }

    private object RequestInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val builder = request.newBuilder().url(mapUrl(request.url))
            config.deviceInfoProvider?.let {
                // header() replaces any header of the same name that the service set.
                builder.header("token", it.getToken())
                    .header("device-id", it.getDeviceId())
                    .header("install-id", it.getInstallId())
                    .header("user-id", it.getUserId())
                    .header("extra", it.getExtra())
            }
            builder.header("version", config.versionName)
            // Read once, so the check and the header use the same value. An expired cookie is not
            // sent but stays saved.
            val saved = cookie
            if (!saved.isNullOrEmpty() && System.currentTimeMillis() < cookieExpiresAt) {
                builder.header("Cookie", saved)
            }
            return chain.proceed(builder.build())
        }
    }
}
