package com.pelrizo.support.ad.base.task

import java.util.concurrent.Executors

/**
 * Runs the library's small background jobs, such as tracking requests.
 */
object TaskExecutor {
    private val executor = Executors.newCachedThreadPool()

    @JvmStatic
    fun execute(task: Runnable) {
        executor.execute(task)
    }
}
