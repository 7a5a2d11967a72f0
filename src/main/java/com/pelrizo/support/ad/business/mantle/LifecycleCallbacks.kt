package com.pelrizo.support.ad.business.mantle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Feeds the activities of the app to the mantle: created ones to the clipboard list, resumed ones to the
 * hide-input list, and keyboard shows to the chance count; destroyed ones leave both lists.
 */
class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        MantleManager.trackCreated(MantleManager, activity)
        val trackResume = MantleManager.getChanceCount() >= MantleManager.getChanceConfig()
        SoftKeyboardWatcher().setListener(KeyboardChanceListener(trackResume, activity)).watchActivity(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        MantleManager.trackResumed(MantleManager, activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        MantleManager.clipboardActivityList().remove(activity)
        MantleManager.hideInputActivityList().remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
