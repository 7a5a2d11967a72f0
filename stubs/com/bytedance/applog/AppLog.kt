// Stand-in for ByteDance's AppLog analytics SDK (an analytics service, not rebuilt here): it keeps its config.
package com.bytedance.applog

import android.content.Context

class InitConfig(val appId: String, val channel: String) {
    var uriConfig = 0
        private set
    var autoStart = false
        private set

    fun setUriConfig(config: Int) {
        uriConfig = config
    }

    fun setAutoStart(start: Boolean) {
        autoStart = start
    }
}

object AppLog {
    var config: InitConfig? = null
        private set

    /**
     * The flag is ignored here; AppLog encrypts and compresses what it uploads when this is set.
     */
    @JvmStatic
    fun setEncryptAndCompress(enabled: Boolean) {}

    @JvmStatic
    fun init(context: Context, initConfig: InitConfig) {
        config = initConfig
    }
}
