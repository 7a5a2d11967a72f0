package com.pelrizo.happlaylet.testing

import android.os.Looper
import com.pelrizo.support.data.DataConfig
import com.pelrizo.support.data.DataManager
import com.pelrizo.support.data.DeviceInfoProvider
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendServer

/**
 * Starts the backend stand-in and points the data layer at it, as the launcher does.
 */
object TestBackend {
    fun start(deviceId: String = "device-1", token: String = "token-1"): BackendServer {
        val backend = BackendServer.start()
        val provider = object : DeviceInfoProvider {
            override fun getToken() = token
            override fun getDeviceId() = deviceId
            override fun getExtra() = ""
            override fun getInstallId() = "install-1"
            override fun getUserId() = ""
        }
        DataManager.init(
            DataConfig.Builder().setContext(RuntimeEnvironment.getApplication()).setDeviceInfoProvider(provider)
                .setVersionName("1.0").build()
        )
        DataManager.updateDomains(backend.domainMappings())
        return backend
    }
}

/**
 * Runs the main looper until [condition] holds (network answers are posted to it), or fails after [timeoutMs].
 */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not reached in $timeoutMs ms")
}
