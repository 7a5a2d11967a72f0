/*
 * Runs third-party authorization for either login or account binding. Type "1" maps to WeChat and
 * "2" to AliPay, and ThirdAuthManager receives a listener that decides what follows. On login
 * success the auth code goes straight to the caller. On bind success the code is sent to the
 * server through bindThirdAuth, and success is reported only when the server replies with code 0.
 * On any authorization failure the error is logged as bwz_login_action and also posted to
 * bindThirdAuth with a null code, and the caller learns of the failure only after that request
 * completes.
 */
package com.pelrizo.happlaylet.utils

import android.app.Activity
import android.text.TextUtils
import com.pelrizo.happlaylet.settings.EventLogger
import com.pelrizo.happlaylet.drama.ApiService
import com.pelrizo.happlaylet.model.BaseResponse
import com.pelrizo.support.data.ServiceFactory
import com.pelrizo.support.thirdauth.ThirdAuthListener
import com.pelrizo.support.thirdauth.ThirdAuthManager
import com.pelrizo.support.thirdauth.ThirdAuthType
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ThirdAuthHelper {
    /**
     * Handles the login flow. Success needs no server call, so the caller gets the raw auth code
     * to exchange itself.
     */
    class LoginAuthListener(
            private val callback: LoginCallback,
            private val activity: Activity,
            private val type: String?
    ) : ThirdAuthListener {
        override fun onAuthSuccess(authCode: String) {
            callback.onLoginSuccess(authCode)
        }

        override fun onAuthFailed(errorMsg: String) {
            EventLogger.logEvent(activity, "bwz_login_action", errorMsg)
            // The failure is reported to the server with a null code and the error text. Neither
            // LoginFailureCallback branch calls onLoginSuccess, so this path only ever ends in
            // onLoginFailed.
            ServiceFactory.create(ApiService::class.java).bindThirdAuth(null, type, errorMsg)
                    .enqueue(LoginFailureCallback(callback))
        }

        class LoginFailureCallback(private val callback: LoginCallback) : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                val baseResponse = response.body()
                // The server's reply only supplies the message. Whenever body() is null, for
                // example on a non-2xx response, the message passed on is null.
                callback.onLoginFailed(baseResponse?.msg)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback.onLoginFailed("网络异常，请重新尝试")
            }
        }
    }

    /**
     * Handles the bind flow. Unlike login, a successful authorization still needs the server to
     * accept the code before the caller hears success.
     */
    class BindAuthListener(
            private val type: String?,
            private val callback: BindCallback,
            private val activity: Activity
    ) : ThirdAuthListener {
        override fun onAuthSuccess(authCode: String) {
            // The auth code and type are sent together with a null error, which is the opposite
            // shape of the failure report below.
            ServiceFactory.create(ApiService::class.java).bindThirdAuth(authCode, type, null)
                    .enqueue(BindResponseCallback(callback))
        }

        override fun onAuthFailed(errorMsg: String) {
            EventLogger.logEvent(activity, "bwz_login_action", errorMsg)
            ServiceFactory.create(ApiService::class.java).bindThirdAuth(null, type, errorMsg)
                    .enqueue(BindFailureCallback(callback))
        }

        class BindResponseCallback(private val callback: BindCallback) : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                val baseResponse = response.body()
                // Only a non-null body with code 0 counts as bound. An HTTP error or any other
                // code goes to onBindFailed with the body's msg, which may be null.
                if (baseResponse != null && baseResponse.code == 0) {
                    callback.success()
                } else {
                    callback.onBindFailed(baseResponse?.msg)
                }
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback.onBindFailed("网络异常，请重新尝试")
            }
        }

        /**
         * Mirrors LoginFailureCallback: whatever the server says, the caller is told the bind
         * failed.
         */
        class BindFailureCallback(private val callback: BindCallback) : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                val baseResponse = response.body()
                callback.onBindFailed(baseResponse?.msg)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback.onBindFailed("网络异常，请重新尝试")
            }
        }
    }

    interface LoginCallback {
        fun onLoginSuccess(authCode: String)
        fun onLoginFailed(errorMsg: String?)
    }

    interface BindCallback {
        fun success()
        fun onBindFailed(errorMsg: String?)
    }

    // "1" 为微信，"2" 为支付宝
    fun loginThirdParty(
            activity: Activity,
            type: String?,
            callback: LoginCallback
    ) {
        // Any other type, including null, fails at once through the callback, and ThirdAuthManager
        // is never called.
        val thirdAuthParty: ThirdAuthType = if (TextUtils.equals(type, "1")) {
            ThirdAuthType.WeChat
        } else if (TextUtils.equals(type, "2")) {
            ThirdAuthType.AliPay
        } else {
            callback.onLoginFailed("类型错误")
            return
        }
        ThirdAuthManager.authorize(activity, thirdAuthParty, LoginAuthListener(callback, activity, type))
    }

    fun bindThirdParty(
            activity: Activity,
            type: String?,
            callback: BindCallback
    ) {
        // This is the same type mapping as in loginThirdParty, so a new provider must be added in
        // both places.
        val thirdAuthParty: ThirdAuthType = if (TextUtils.equals(type, "1")) {
            ThirdAuthType.WeChat
        } else if (TextUtils.equals(type, "2")) {
            ThirdAuthType.AliPay
        } else {
            callback.onBindFailed("类型错误")
            return
        }
        ThirdAuthManager.authorize(activity, thirdAuthParty, BindAuthListener(type, callback, activity))
    }
}
