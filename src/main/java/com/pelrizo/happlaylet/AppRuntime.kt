package com.pelrizo.happlaylet

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.pelrizo.happlaylet.widget.RewardTipView

/**
 * Follows the app's activities once the start-up is done: a resumed one shows the reward tip that a reward ad
 * enabled ([RewardTipView]).
 */
object AppRuntime {
    /**
     * The application the callbacks were registered on; it is kept only to spot a repeated init.
     */
    private var started: Application? = null

    fun init(application: Application) {
        // Checked by identity: a second init with the same application would add a second set of
        // callbacks and show the tip twice on each resume.
        if (started === application) return
        started = application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityDestroyed(activity: Activity) {}

            override fun onActivityStarted(activity: Activity) {}

            // Runs on every resume of every activity, so each screen coming back to the front
            // shows the tip.
            override fun onActivityResumed(activity: Activity) = RewardTipView.showTip(activity)

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }
}

/**
 * Told when the main screen comes to the front; nothing in the app reads when, so nothing is kept.
 */
object AppSession {
    fun onAppResumed() {}
}
