package com.pelrizo.happlaylet.utils

import android.app.Activity
import com.pelrizo.support.ad.base.listener.InterstitialAdListener

/**
 * The app's interstitials: loaded by [init], held back until [release] (start-up), then shown at launch and
 * page changes, and on resume after a screen asked for it with [setPendingShow].
 */
object InterstitialAdManager {
    private var showManager: AdShowManager? = null
    /**
     * Starts held so nothing shows before release. init sets it again, so a second init holds the
     * ads once more.
     */
    private var held = true
    private var pendingShow = false

    fun init(activity: Activity) {
        held = true
        // Preloads at once so an ad can be ready for the first show after release.
        showManager = AdShowManager(activity, 2).also { it.preloadAd() }
    }

    /**
     * Ends the start-up hold: from now on the interstitials may show.
     */
    fun release() {
        held = false
    }

    fun setPendingShow(pending: Boolean) {
        pendingShow = pending
    }

    fun showLaunchAd(activity: Activity) = show(activity)

    fun showPageChangeAd(activity: Activity) = show(activity)

    fun showResumeAd(activity: Activity) {
        // A resume with no pending request shows nothing. The flag is cleared first, so one
        // request gives at most one show attempt.
        if (!pendingShow) return
        pendingShow = false
        show(activity)
    }

    private fun show(activity: Activity) {
        // Before init, or while held, a show is dropped rather than deferred.
        val manager = showManager ?: return
        if (held) return
        manager.showAd(activity, object : InterstitialAdListener {
            override fun onClose() {
                // Each close preloads the next ad.
                manager.preloadAd()
            }
        }) {}
    }
}
