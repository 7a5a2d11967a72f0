package com.pelrizo.happlaylet.task

import com.pelrizo.happlaylet.utils.BlackboxManager

/**
 * The background tasks that follow the SDK set-up: the device blackbox and its periodic refresh.
 */
object TaskScheduler {
    /**
     * Meant to run after the SDK set-up; only the blackbox is started here.
     */
    fun run() {
        BlackboxManager.init()
    }
}
