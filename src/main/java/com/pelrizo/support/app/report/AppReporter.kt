/*
 * Sends device and app-event reports through Retrofit services built by ServiceFactory, passing
 * identifiers read from DeviceUtils. Start reports can be delayed on a main-thread Handler until
 * an OAID is available. The appVstrEnable flag lets only one appVstr send run at a time, and the
 * callbacks reset it.
 */
package com.pelrizo.support.app.report

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pelrizo.support.adp.api.AdReportApi
import com.pelrizo.support.adp.api.AppApi
import com.pelrizo.support.data.BaseResult
import com.pelrizo.support.data.ServiceFactory
import com.pelrizo.support.utils.utils.DeviceUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object AppReporter {
    /**
     * This handler is shared by every appStart call, so removeCallbacksAndMessages(null) clears
     * all of its pending runnables, including those of any overlapping call.
     */
    val handler = Handler(Looper.getMainLooper())

    fun appForce(context: Context) {
        ServiceFactory.create(AppApi::class.java)
            .appForce(DeviceUtils.imei(context), DeviceUtils.channel(context), DeviceUtils.androidId(context))
            .enqueue(ForceCallback())
    }

    // Waits up to three seconds for the OAID to become available before reporting the start.
    fun appStart(context: Context) {
        // Example: if the OAID turns non-blank at 1.5 s, the 2 s check reports and cancels the 3 s
        // runnable, so reportStart runs once.
        if (DeviceUtils.getOAID(context).isBlank()) {
            handler.postDelayed({
                val oaid = DeviceUtils.getOAID(context)
                if (oaid.isNotBlank()) {
                    handler.removeCallbacksAndMessages(null)
                    reportStart(context)
                }
            }, 1000L)
            handler.postDelayed({
                val oaid = DeviceUtils.getOAID(context)
                if (oaid.isNotBlank()) {
                    handler.removeCallbacksAndMessages(null)
                    reportStart(context)
                }
            }, 2000L)
            handler.postDelayed({
                // This runs only if neither earlier check reported, and it reports even if the
                // OAID is still blank.
                handler.removeCallbacksAndMessages(null)
                reportStart(context)
            }, 3000L)
        } else {
            reportStart(context)
        }
    }

    /**
     * Set to false while an appVstr send is in flight and set back to true by either request's
     * callback.
     */
    var appVstrEnable: Boolean = true

    // Only the first call is sent until the flag is enabled again.
    fun appVstr(vsta: String) {
        if (!appVstrEnable) {
            return
        }
        // Cleared before both requests start; the first of the two to complete sets it back to
        // true, even if the other is still pending.
        appVstrEnable = false
        ServiceFactory.create(AppApi::class.java)
            .appVstr(vsta)
            .enqueue(AppVstrCallback())
        // Sends the same value a second time through AdReportApi.
        ServiceFactory.create(AdReportApi::class.java).recordeValue(vsta).enqueue(RecordCallback())
    }

    /**
     * jlgy is passed through as given. endCallback gets true for any HTTP response, error codes
     * included, and false only when the call fails.
     */
    fun reportStart(
        context: Context,
        jlgy: Int? = null,
        endCallback: ((Boolean) -> Unit)? = null
    ) {
        ServiceFactory.create(AppApi::class.java)
            .appStart(
                DeviceUtils.imei(context),
                DeviceUtils.channel(context),
                DeviceUtils.androidId(context),
                jlgy
            )
            .enqueue(ReportStartCallback(endCallback))
    }

    /**
     * Ignores both the response and the failure.
     */
    class ForceCallback : Callback<BaseResult<Int?>> {
        override fun onResponse(call: Call<BaseResult<Int?>>, response: Response<BaseResult<Int?>>) {

        }

        override fun onFailure(call: Call<BaseResult<Int?>>, t: Throwable) {

        }
    }

    class ReportStartCallback(val endCallback: ((Boolean) -> Unit)?) : Callback<BaseResult<AppApi.PackageModel>> {
        override fun onResponse(call: Call<BaseResult<AppApi.PackageModel>>, response: Response<BaseResult<AppApi.PackageModel>>) {
            endCallback?.invoke(true)
        }

        override fun onFailure(call: Call<BaseResult<AppApi.PackageModel>>, t: Throwable) {
            endCallback?.invoke(false)
        }
    }

    class AppVstrCallback : Callback<BaseResult<String>> {
        override fun onResponse(call: Call<BaseResult<String>>, response: Response<BaseResult<String>>) {
            appVstrEnable = true
        }

        override fun onFailure(call: Call<BaseResult<String>>, t: Throwable) {
            appVstrEnable = true
        }
    }

    class RecordCallback : Callback<BaseResult<String>> {
        override fun onResponse(call: Call<BaseResult<String>>, response: Response<BaseResult<String>>) {
            appVstrEnable = true
        }

        override fun onFailure(call: Call<BaseResult<String>>, t: Throwable) {
            appVstrEnable = true
        }
    }
}
