package com.pelrizo.support.adp.filter

import android.widget.Toast
import com.bytedance.sdk.b.a.Vlog
import com.google.gson.Gson
import com.pelrizo.support.adp.AdpApp
import com.pelrizo.support.adp.cache2.AdCacheLoader
import com.pelrizo.support.adp.config.FilterResponse
import com.pelrizo.support.adp.config.FilterScope
import com.pelrizo.support.adp.config.RiskSdkFilterModel
import com.pelrizo.support.adp.reward.RewardAdManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Gives null for no body, a nonzero code, blank data or text Gson cannot read. The data goes
 * through Vlog.d before parsing.
 */
private fun <T> FilterResponse?.parse(type: Class<T>): T? =
    this?.takeIf { it.code == 0 }?.data?.takeIf { it.isNotBlank() }?.let {
        runCatching { Gson().fromJson(Vlog.d(AdpApp.app, it), type) }.getOrNull()
    }

/**
 * Applies the device's network filter: it becomes AdFilterManager.adFilterConfig and disables the cached
 * reward ads of the networks it flags; its tips are shown when [isShowTip]. [applySuccess] tells whether a
 * filter arrived.
 */
class AdFilterCallback(
    private val applySuccess: (Boolean) -> Unit,
    private val isShowTip: Boolean
) : Callback<FilterResponse> {
    /**
     * An answer that does not parse leaves the previous adFilterConfig in place and reports false.
     */
    override fun onResponse(call: Call<FilterResponse>, response: Response<FilterResponse>) {
        val model = response.body().parse(RiskSdkFilterModel::class.java)
        if (model != null) {
            AdFilterManager.adFilterConfig = model
            // The config is stored before the cache is filtered by the same model.
            RewardAdManager.filterSDKCache(model)
            if (isShowTip && !model.tips.isNullOrBlank()) {
                Toast.makeText(AdpApp.app, model.tips, Toast.LENGTH_SHORT).show()
            }
        }
        applySuccess(model != null)
    }

    override fun onFailure(call: Call<FilterResponse>, t: Throwable) {
        applySuccess(false)
    }
}

/**
 * The gate of the tiered reward cache: an allowed device gets its disabled price ranges
 * (AdCacheLoader.filterScope) and true; otherwise false with the server's reason.
 */
class ScopFilterCallback(private val applySuccess: (Boolean, String) -> Unit) : Callback<FilterResponse> {
    override fun onResponse(call: Call<FilterResponse>, response: Response<FilterResponse>) {
        val body = response.body()
        if (body?.code == 0) {
            // Code 0 lets the device through even when no scope parses; the previous filterScope
            // then stays.
            AdCacheLoader.filterScope = body.parse(FilterScope::class.java) ?: AdCacheLoader.filterScope
            applySuccess(true, "")
        } else {
            // Without a body, the reason is built from the HTTP status.
            applySuccess(false, body?.data ?: "filter answer ${response.code()}")
        }
    }

    override fun onFailure(call: Call<FilterResponse>, t: Throwable) {
        applySuccess(false, t.toString())
    }
}

/**
 * Keeps the disabled price ranges that the server answers (AdCacheLoader.filterScope).
 */
class AddksCallback : Callback<FilterResponse> {
    override fun onResponse(call: Call<FilterResponse>, response: Response<FilterResponse>) {
        response.body().parse(FilterScope::class.java)?.let { AdCacheLoader.filterScope = it }
    }

    /**
     * A failed request keeps the previous filterScope.
     */
    override fun onFailure(call: Call<FilterResponse>, t: Throwable) {
    }
}
