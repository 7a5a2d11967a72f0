package com.pelrizo.support.data

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * For a request whose answer is not needed: takes it and does nothing with it.
 */
class IgnoreCallback<T> : Callback<T> {
    override fun onResponse(call: Call<T>, response: Response<T>) {}

    /**
     * Failures are dropped too, with no retry and no log.
     */
    override fun onFailure(call: Call<T>, t: Throwable) {}
}
