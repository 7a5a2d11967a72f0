package com.pelrizo.happlaylet.config2

/**
 * One refresh: with [force] the supervisor config is fetched from the server first; then the stored config
 * is transformed and saved again. [complete] runs at the end, whatever happened.
 */
suspend fun ConfigRefreshTask(force: Boolean, complete: (() -> Unit)?) {
    try {
        if (force) {
            ConfigFetchTask()
        }
        ConfigRefresher.configLoader.fetchAndSave()
    } catch (t: Throwable) {
    } finally {
        complete?.invoke()
    }
}
