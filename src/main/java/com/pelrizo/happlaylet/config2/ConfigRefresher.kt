/*
 * Runs config work on a process-wide coroutine scope that uses a SupervisorJob on the Default
 * dispatcher, so one failing task does not cancel the others. refresh obeys a remote switch and
 * lets only one ConfigRefreshTask run at a time. fetchConfigAsync launches ConfigFetchTask with no
 * such guard, so overlapping fetches are possible.
 */
package com.pelrizo.happlaylet.config2

import com.pelrizo.happlaylet.CustomApplication
import com.pelrizo.happlaylet.settings.RemoteConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

object ConfigRefresher : CoroutineScope {

    private val scopeContext: CoroutineContext = SupervisorJob() + Dispatchers.Default

    override val coroutineContext: CoroutineContext
        get() = scopeContext

    /**
     * Holds the most recent refresh launch, so a later call can tell whether one is still running.
     */
    private var refreshJob: Job? = null

    @JvmStatic
    val configLoader = RemoteConfigLoader(CustomApplication.getApplication())

    fun refresh(force: Boolean = true, complete: (() -> Unit)? = null) {
        val enabled = RemoteConfig.get("as_r_enabled")
        // Only the exact string "0" disables refresh; the callback still fires, so callers are not
        // left waiting.
        if (enabled == "0") {
            complete?.invoke()
            return
        }
        if (refreshJob == null || refreshJob!!.isCompleted) {
            refreshJob = launch { ConfigRefreshTask(force, complete) }
        } else {
            // A refresh is already running, so the callback fires at once instead of waiting for
            // that run to finish.
            complete?.invoke()
        }
    }

    fun fetchConfigAsync() {
        launch { ConfigFetchTask() }
    }
}
