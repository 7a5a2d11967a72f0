package com.pelrizo.happlaylet.config2

import com.pelrizo.happlaylet.utils.StatusStore
import kotlinx.coroutines.flow.first

/**
 * One refresh: with [force], or while no supervisor config is stored yet, the config is fetched from the server
 * first; then the stored config is transformed and saved again. [complete] runs at the end, whatever happened.
 */
suspend fun ConfigRefreshTask(force: Boolean, complete: (() -> Unit)?) {
    // Every failure in the fetch or the save is swallowed; complete still runs from finally, so a
    // caller waiting on it is always called back.
    try {
        // first() reads only the value stored now; a blank config counts as none.
        if (force || StatusStore.observeSupervisorConfig().first().isBlank()) {
            ConfigFetchTask()
        }
        ConfigRefresher.configLoader.fetchAndSave()
    } catch (t: Throwable) {
    } finally {
        complete?.invoke()
    }
}
