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
    /**
     * deviceId goes out as the device-id header. A distinct id keeps one test's user and requests
     * apart from another's in the server's state.
     */
    fun start(deviceId: String = "device-1", token: String = "token-1"): BackendServer {
        val backend = BackendServer.start()
        val provider = object : DeviceInfoProvider {
            override fun getToken() = token
            override fun getDeviceId() = deviceId
            override fun getExtra() = ""
            override fun getInstallId() = "install-1"
            override fun getUserId() = ""
        }
        // The data layer is set up first. updateDomains then points its hosts at this server.
        DataManager.init(
            DataConfig.Builder().setContext(RuntimeEnvironment.getApplication()).setDeviceInfoProvider(provider)
                .setVersionName("1.0").build()
        )
        DataManager.updateDomains(backend.domainMappings())
        return backend
    }
}

/**
 * Runs the main looper until [condition] holds (network answers are posted to it), or fails after [timeoutMs];
 * with [clock] the looper's clock moves on too (100 ms a step), so delayed work runs.
 */
fun waitUntil(timeoutMs: Long = 5000, clock: Boolean = false, condition: () -> Boolean) {
    // The timeout uses wall-clock time, not the looper's. With clock on, the looper's time jumps
    // 100 ms a step whatever real time passes.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        if (clock) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) else shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // This gives background threads, such as HTTP answers, time to post before the next idle.
        Thread.sleep(10)
    }
    // fail throws, so after a normal return callers can rely on the condition.
    fail("condition not reached in $timeoutMs ms")
}
