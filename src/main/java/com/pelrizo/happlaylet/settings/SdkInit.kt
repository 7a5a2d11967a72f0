package com.pelrizo.happlaylet.settings

import android.app.Application

/**
 * Process-start hooks of CustomApplication. Every third-party SDK is started by StartActivity
 * after the privacy agreement (initSdks), so nothing may be started here before that consent.
 */
object SdkInit {
    /**
     * Left empty on purpose: anything started here would run before the privacy consent.
     */
    fun preInit() {
    }

    fun init(application: Application) {
    }
}
