package com.pelrizo.happlaylet.utils

import com.pelrizo.happlaylet.CustomApplication
import com.pelrizo.happlaylet.drama.ApiService
import com.pelrizo.support.data.IgnoreCallback
import com.pelrizo.support.data.ServiceFactory
import com.pelrizo.support.utils.utils.DeviceUtils

/**
 * Reports the device's base information to the server once a process, as soon as a user is logged in.
 */
object DeviceInfoReporter {
    /**
     * In memory only, so the report runs once per process. It is set before the request, so a
     * failed request is not retried.
     */
    private var reported = false

    fun reportIfReady() {
        // Without a non-blank uid nothing happens and the flag stays false, so a later call tries
        // again.
        if (reported || UserInfoHelper.getUid().isNullOrBlank()) return
        reported = true
        ServiceFactory.create(ApiService::class.java)
            .reportDevice(DeviceUtils.getBaseInfo(CustomApplication.getApplication())).enqueue(IgnoreCallback())
    }
}
