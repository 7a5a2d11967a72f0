package com.pelrizo.support.thirdauth

import android.app.Activity
import stub.thirdauth.SignInService

/**
 * The app ids of the two sign-in services.
 */
class ThirdAuthConfig(val weChat: String, val alipay: String)

enum class ThirdAuthType { WeChat, AliPay }

interface ThirdAuthListener {
    fun onAuthSuccess(authCode: String)

    fun onAuthFailed(errorMsg: String)
}

/**
 * Signs the user in with WeChat or Alipay: the service answers with an auth code for the server, or a refusal.
 */
object ThirdAuthManager {
    /**
     * Blank ids until [init]; they are passed to the service as they are.
     */
    private var config = ThirdAuthConfig("", "")

    fun init(config: ThirdAuthConfig) {
        this.config = config
    }

    fun authorize(activity: Activity, type: ThirdAuthType, listener: ThirdAuthListener) {
        // Every type but WeChat takes the Alipay id.
        val appId = if (type == ThirdAuthType.WeChat) config.weChat else config.alipay
        // A null code counts as a failure; a missing error message becomes blank.
        SignInService.authorize(type.name, appId) { code, error ->
            if (code != null) listener.onAuthSuccess(code) else listener.onAuthFailed(error.orEmpty())
        }
    }
}
