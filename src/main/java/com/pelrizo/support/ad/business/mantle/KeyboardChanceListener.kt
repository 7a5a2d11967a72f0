package com.pelrizo.support.ad.business.mantle

import android.app.Activity

class KeyboardChanceListener internal constructor(
    private val trackResume: Boolean,
    private val activity: Activity
) : SoftKeyboardWatcher.KeyboardListener {
    /**
     * Only a show adds to the chance count. Hides are ignored, and resume tracking runs only when
     * trackResume is set.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            MantleManager.setChanceCount(MantleManager.getChanceCount() + 1)
            if (trackResume) {
                MantleManager.trackResumed(MantleManager, activity)
            }
        }
    }
}
