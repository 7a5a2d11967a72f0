package com.pelrizo.happlaylet.utils.splash

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.utils.GdtInstallOpenTracker
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.loader.size.AdSize
import com.pelrizo.support.ad.business.SplashLoader

/**
 *
 * 开屏广告的容器
 *
 */

class SplashView @JvmOverloads constructor(context: Context, attrs: AttributeSet?)

    : FrameLayout(context, attrs) {

    private val contentView : View = LayoutInflater.from(context).inflate(R.layout.widget_splash, this, true)

    private var adContainer : FrameLayout = contentView.findViewById(R.id.ad_view)

    var skipAdCallback: (() -> Unit)? = null

    var isloaded: (() -> Unit)? = null

    private var finished = false



    fun setSkip(b: Boolean) {


    }

    private var skipped = false

    /**
     * The skipped flag makes skipAdCallback and recordEvent(1) run at most once, even when
     * timeout, loader close and load failure all request a dismiss.
     */
    private fun finishOnce() {
        if (!skipped) {
            skipped = true
            skipAdCallback?.invoke()
            GdtInstallOpenTracker.recordEvent(1)
        }
    }


    private fun postDismiss() {
        // Removal is posted to the main looper, so it runs after the current callback returns and
        // on the UI thread.
        Handler(Looper.getMainLooper()).post { removeAndFinish() }
    }

    private var loadStartTime = 0L

    private fun removeAndFinish() {
        (parent as? ViewGroup?)?.removeView(this@SplashView)
        finished = true
        finishOnce()
    }

    private val handler = Handler(Looper.getMainLooper())

    private fun onTimeout() {

            // loadStartTime stays 0 until the load callback fires, so the 5-second timeout
            // dismisses only when nothing has come back yet.
            if (loadStartTime == 0L) {
                /**超时时还没有加载完成就直接结束*/
                handler.removeCallbacksAndMessages(null)
                postDismiss()
            }

    }

    fun show() {
        // The timeout is armed before the id check; a later repeat dismiss only re-runs removal,
        // as finishOnce ignores it.
        handler.postDelayed({ onTimeout() }, 5000)
        val keys: List<String>? = AdManager.config()?.sk
        if (keys == null || keys.isEmpty()) {
            postDismiss()
            return
        }
        val displayMetrics = context.resources.displayMetrics
        (context as Activity).windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        // Width is -1, and the height is the real display height including system bars.
        val displaySize = AdSize(-1, displayMetrics.heightPixels)
        val splashLoader = SplashLoader(
            adContainer,
            displaySize,
            context as Activity,
        ) {

            postDismiss()

        }

        AdManager.config()?.sk?.let {
            // Only the first configured splash id is loaded.
            splashLoader.loadAdByKey(it[0]) { p ->
                loadStartTime = System.currentTimeMillis()
                isloaded?.invoke()
                if (p == null) {
                    //失败就直接结束
                    postDismiss()
                }
            }
        } ?: run {
            postDismiss()
            //失败就直接结束
        }
    }

}
