/*
 * Fetches a config string from the ApiWzr service and stores it with
 * StatusStore.saveSupervisorConfig; failures are swallowed.
 */
package com.pelrizo.happlaylet.config2

import com.pelrizo.happlaylet.drama.ApiWzr
import com.pelrizo.happlaylet.utils.StatusStore
import com.pelrizo.support.data.ServiceFactory

suspend fun ConfigFetchTask() {
    val cfg = try {
        val service = ServiceFactory.create(ApiWzr::class.java)
        service.fetchConfig().data?.config
    } catch (t: Throwable) {
        null
    }

    // A null, empty or whitespace-only config leaves the stored value untouched.
    if (cfg.isNullOrBlank()) {
        return
    }
    StatusStore.saveSupervisorConfig(cfg)
}
