package com.pelrizo.happlaylet.utils

import com.pelrizo.happlaylet.event.ServeEvent
import com.pelrizo.happlaylet.event.ServeMessageType
import org.greenrobot.eventbus.EventBus

/**
 * Reports failures of the drama service to the server (as a [ServeEvent], which the open start or main screen
 * sends on); held back while a drama unlock runs.
 */
object ErrorReportManager {
    /**
     * Volatile because pause and resume may run on a different thread than reportError.
     */
    @Volatile
    private var paused = false

    fun pauseReporting() {
        paused = true
    }

    fun resumeReporting() {
        paused = false
    }

    /**
     * The drama list came back empty.
     */
    fun reportError() {
        // A report made while paused is dropped, not queued for resumeReporting.
        if (!paused) EventBus.getDefault().post(ServeEvent(ServeMessageType.DEFAULT, "drama list empty"))
    }
}
