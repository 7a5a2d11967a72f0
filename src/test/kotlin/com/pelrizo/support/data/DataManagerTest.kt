package com.pelrizo.support.data

import com.pelrizo.happlaylet.api.ApiRpt
import com.pelrizo.happlaylet.model.ApiResponse
import com.pelrizo.happlaylet.model.RptConfigData
import com.pelrizo.happlaylet.testing.TestBackend
import com.pelrizo.happlaylet.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class DataManagerTest {
    /**
     * A failure is rethrown in the callback, so the test fails instead of waiting for a response
     * that never comes.
     */
    private fun fetchRpt(): Response<ApiResponse<RptConfigData>> {
        var result: Response<ApiResponse<RptConfigData>>? = null
        DataManager.create(ApiRpt::class.java).getConfig().enqueue(object : Callback<ApiResponse<RptConfigData>> {
            override fun onResponse(call: Call<ApiResponse<RptConfigData>>, response: Response<ApiResponse<RptConfigData>>) {
                result = response
            }

            override fun onFailure(call: Call<ApiResponse<RptConfigData>>, t: Throwable) = throw t
        })
        waitUntil { result != null }
        return result!!
    }

    @Test
    fun requestFollowsDomainMappingsAndCarriesIdentityAndCookie() {
        val backend = TestBackend.start(deviceId = "device-42", token = "tok-42")
        // the app's own mapping, as StartActivity sets it, replaces the stand-in's mapping of the API host:
        // the request reaches the stand-in only by following it to the mapped host, which the stand-in serves
        DataManager.updateDomains(listOf(DomainMapping("stats.alpha.example", "stats.beta.example")))

        val response = fetchRpt()
        assertEquals(0, response.body()!!.code)
        val request = backend.requests.last()
        assertEquals("/config/rpt", request.path)
        assertEquals("tok-42", request.headers["token"])
        assertEquals("device-42", request.headers["device-id"])
        // The install id is the value TestBackend gives by default.
        assertEquals("install-1", request.headers["install-id"])
        // No cookie header is sent before a cookie has been saved.
        assertNull(request.headers["cookie"])

        // Valid for 60 seconds, so the next request carries it.
        DataManager.saveCookie("sid=abc", System.currentTimeMillis() + 60_000)
        fetchRpt()
        assertEquals("sid=abc", backend.requests.last().headers["cookie"])
        // Expired 1 ms ago. It replaces the valid cookie, so no cookie is sent at all.
        DataManager.saveCookie("sid=old", System.currentTimeMillis() - 1)
        fetchRpt()
        assertNull(backend.requests.last().headers["cookie"])
    }
}
