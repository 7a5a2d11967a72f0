package com.pelrizo.support.ad.business.mantle

import com.pelrizo.support.ad.business.api.AdPromptRequest
import com.pelrizo.support.data.BaseResult
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Applies the mantle switches that the ad server answers when the mantle starts and to a clipboard prompt.
 */
class ClipboardPromptListener : Callback<BaseResult<AdPromptRequest.MantleSwitches?>> {
    override fun onResponse(
        call: Call<BaseResult<AdPromptRequest.MantleSwitches?>>,
        response: Response<BaseResult<AdPromptRequest.MantleSwitches?>>
    ) {
        val body = response.body() ?: return
        val switches = body.data ?: return
        if (body.code != 0) return
        switches.gt?.let { MantleManager.setGtEnabled(it == 1) }
        switches.tt?.let { MantleManager.setTtEnabled(it == 1) }
        switches.ks?.let { MantleManager.setKsEnabled(it == 1) }
        switches.sm?.let { MantleManager.setSmEnabled(it == 1) }
        switches.chance?.let { MantleManager.setChanceConfig(it) }
    }

    override fun onFailure(call: Call<BaseResult<AdPromptRequest.MantleSwitches?>>, t: Throwable) {
    }
}
