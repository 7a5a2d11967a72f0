/*
 * Runs a splash ad screen: init styles the status bar, stores the loading progress bar, then
 * starts an AdTimer and hands it to the load and skip listeners of the SplashView before showing
 * it.
 */
package com.pelrizo.happlaylet.activity

import android.widget.ProgressBar
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.utils.splash.SplashView
import com.pelrizo.support.utils.utils.StatusBarUtil

class SplashAdActivity : BaseActivity() {

    private lateinit var progressBar: ProgressBar
    private fun initAdView() {
        val adTimer: AdTimer = AdTimer(this)
        adTimer.start()

        val adView: SplashView = findViewById(R.id.ad_view)

        // Both listeners get the timer started above, so load and skip events act on that one
        // timer.
        adView.isloaded = AdLoadedListener(adTimer)
        adView.skipAdCallback = SkipAdListener(adTimer, this)
        adView.show()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0,R.anim.nav_default_exit_anim)
    }

    override fun init() {
        progressBar = findViewById(R.id.pb_loading)
        this@SplashAdActivity.overridePendingTransition(0, 0)
        StatusBarUtil.setTransparentStatusBar(this@SplashAdActivity, true)
        StatusBarUtil.setStatusBarDarkText(this@SplashAdActivity, false)
        initAdView()
    }

    companion object {
        /**
         * Reading progressBar before init assigns it throws, because the field is lateinit.
         */
        fun getProgressBar(activity: SplashAdActivity): ProgressBar {
            return activity.progressBar
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }
}
