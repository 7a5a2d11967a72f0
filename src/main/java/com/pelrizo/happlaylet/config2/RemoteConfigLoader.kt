/*
 * Rewrites the stored supervisor config in place. It reads the current value once from
 * StatusStore, passes it through Gmd.transform and saves the result back on the IO dispatcher. A
 * null or blank result leaves the stored value as it was.
 */
package com.pelrizo.happlaylet.config2

import android.app.Application
import com.pelrizo.gamemod.Gmd
import com.pelrizo.happlaylet.utils.StatusStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class RemoteConfigLoader(app: Application) {

    suspend fun fetchAndSave() {
        // first() takes only the current emission and suspends until one is available.
        val gamedes = StatusStore.observeSupervisorConfig().first()
        val gm = Gmd.transform(gamedes)
        if (gm.isNullOrBlank()) {
            return
        }
        saveConfig(gm)
    }

    private suspend fun saveConfig(content: String) {
        withContext(Dispatchers.IO) {
            StatusStore.saveSupervisorConfig(content)
        }
    }
}
