package com.pelrizo.happlaylet.config2

import com.pelrizo.happlaylet.testing.TestBackend
import com.pelrizo.happlaylet.testing.waitUntil
import com.pelrizo.happlaylet.utils.StatusStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import online.params.config.store.ConfigStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ConfigRefresherTest {
    @After
    fun tearDown() {
        // skipsWhenDisabledOnline sets it to "0"; restoring "1" lets the other tests refresh.
        ConfigStore.getInstance().put("shijie", "as_r_enabled", "1")
    }

    @Test
    fun runsOneRefreshAtATimeAndStoresTheFetchedConfig() {
        val backend = TestBackend.start()
        // Counted beforehand so that only this test's requests are compared.
        val before = backend.requests.count { it.path == "/config/supervisor" }
        val done = AtomicInteger()
        val overlapping = AtomicInteger()
        ConfigRefresher.refresh(true) { done.incrementAndGet() }
        // a call while the first still runs is answered at once and starts nothing
        ConfigRefresher.refresh(true) { overlapping.incrementAndGet() }
        // Checked with no wait, because the overlapping call completes before refresh returns.
        assertEquals(1, overlapping.get())
        waitUntil { done.get() == 1 }
        // Both calls together made exactly one fetch.
        assertEquals(before + 1, backend.requests.count { it.path == "/config/supervisor" })
        assertEquals("{\"supervisor\":1}", runBlocking { StatusStore.observeSupervisorConfig().first() })
    }

    @Test
    fun anUnforcedRefreshFetchesWhileNothingIsStored() {
        val backend = TestBackend.start()
        // A blank config counts as nothing stored.
        runBlocking { StatusStore.saveSupervisorConfig("") }
        val before = backend.requests.count { it.path == "/config/supervisor" }
        val done = AtomicInteger()
        ConfigRefresher.refresh(false) { done.incrementAndGet() }
        waitUntil { done.get() == 1 }
        assertEquals(before + 1, backend.requests.count { it.path == "/config/supervisor" })
    }

    @Test
    fun skipsWhenDisabledOnline() {
        val backend = TestBackend.start()
        val before = backend.requests.size
        ConfigStore.getInstance().put("shijie", "as_r_enabled", "0")
        var completed = false
        ConfigRefresher.refresh(true) { completed = true }
        // When disabled, completion comes before refresh returns.
        assertEquals(true, completed)
        // Gives a late request time to arrive before the count is checked.
        Thread.sleep(100)
        assertEquals(before, backend.requests.size)
    }
}
