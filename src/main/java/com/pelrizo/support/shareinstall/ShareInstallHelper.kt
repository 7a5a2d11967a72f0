package com.pelrizo.support.shareinstall

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.pelrizo.support.utils.utils.DeviceUtils

/**
 * Install attribution: keeps the application for the OAID queries of [ShareInstallManager].
 */
object ShareInstallHelper {
    /**
     * Null until [init]; [ShareInstallManager.getOaid] then hands over a blank value.
     */
    internal var application: Application? = null

    fun init(application: Application) {
        this.application = application
    }
}

object ShareInstallManager {
    /**
     * Hands the device's OAID (blank when unknown or before [ShareInstallHelper.init]) to [callback] on the main
     * thread.
     */
    fun getOaid(callback: (String) -> Unit) {
        val oaid = ShareInstallHelper.application?.let { DeviceUtils.getOAID(it) }.orEmpty()
        // Posted even when already on the main thread, so the callback never runs inside getOaid.
        Handler(Looper.getMainLooper()).post { callback(oaid) }
    }
}
