package com.pelrizo.happlaylet.utils.splash

import com.pelrizo.happlaylet.settings.RemoteConfig
import com.pelrizo.happlaylet.utils.PlayProtectPolicy

/**
 * 开屏展示策略统一决策层。
 */
object SplashShowPolicy {

    fun isEnabled(): Boolean {
        // The remote flag must be exactly "1" and the play-protect check must also pass.
        return RemoteConfig.getString("start_splash_show_enable_v1") == "1" && PlayProtectPolicy.canShowSplash()
    }
}
