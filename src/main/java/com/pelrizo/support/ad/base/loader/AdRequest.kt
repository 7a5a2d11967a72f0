package com.pelrizo.support.ad.base.loader

import android.content.Context
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.api.AdApi
import com.pelrizo.support.ad.base.event.AdUtils
import com.pelrizo.support.data.ServiceFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.pelrizo.support.ad.base.model.AdResponse

/**
 * Asks the ad server for one more slot of [adType] (its bid); without a type the answer is null at once.
 */
class AdRequest(private val adType: String?) {
    fun request(ctx: Context, callback: (AdInfo?) -> Unit) {
        // A null or blank type is answered synchronously, before request returns.
        if (adType.isNullOrBlank()) {
            callback(null)
            return
        }
        ServiceFactory.create(AdApi::class.java).bid(adType).enqueue(object : Callback<AdResponse> {
            override fun onResponse(call: Call<AdResponse>, response: Response<AdResponse>) {
                // A response without a body, or with no groups or items, is answered with null.
                // Only the first item is used.
                val item = response.body()?.ads?.firstOrNull()?.dataList?.list?.firstOrNull()
                // Retrofit on Android calls onResponse on the main thread, so both paths answer
                // there.
                callback(item?.let { AdManager.createAdInfo(adType, it) })
            }

            override fun onFailure(call: Call<AdResponse>, t: Throwable) {
                AdUtils.getHandler().post { callback(null) }
            }
        })
    }
}
