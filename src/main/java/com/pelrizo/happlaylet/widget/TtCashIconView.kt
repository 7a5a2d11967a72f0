/*
 * A floating cash-reward icon that stays hidden until loadCashInfo fetches the cash info and finds
 * enable equal to 1. It then shows "去抽奖" when status is 2, or index/count progress otherwise. A
 * tap reloads the info and then runs startRaffleFlow. That flow opens the raffle dialog directly
 * for status 2; otherwise it shows a reward ad, reports it, refetches and opens the dialog. While
 * enabled, a main-looper handler pulses the icon every 3 seconds. cashInfo lives in the companion,
 * so all instances share it.
 */
package com.pelrizo.happlaylet.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.drama.ApiReward
import com.pelrizo.happlaylet.model.CashInfo
import com.pelrizo.happlaylet.utils.RewardAdController
import com.pelrizo.happlaylet.utils.ToastUtils
import com.pelrizo.happlaylet.widget.dialog.RaffleDialog
import com.pelrizo.support.data.ServiceFactory
import com.pelrizo.support.utils.utils.ActivityUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class TtCashIconView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val progressText: TextView
    private val cashView: View

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stops repeated loads from restarting the 3-second countdown; only cancelPulse clears it.
     */
    private var scheduled = false

    init {
        val root = LayoutInflater.from(context).inflate(R.layout.widget_take_the_cash_icon_view, this)
        progressText = root.findViewById(R.id.progress_view)
        cashView = root.findViewById(R.id.cash_view)

        root.setOnClickListener {
            val compatActivity = context as? FragmentActivity
            if (compatActivity != null) {
                // Fresh info is fetched first, so the status check in startRaffleFlow sees current
                // data.
                loadCashInfo(compatActivity) { startRaffleFlow(compatActivity) }
            }
        }

        visibility = View.GONE

        val activity = context as? FragmentActivity
        if (activity != null) {
            activity.lifecycle.addObserver(CashIconLifecycleObserver(this, activity))
        }
    }

    internal fun loadCashInfo(activity: FragmentActivity, callback: (() -> Unit)? = null) {
        // The empty handler drops network or parsing failures silently: visibility and text stay
        // unchanged and the callback is not invoked.
        activity.lifecycleScope.launch(CoroutineExceptionHandler { _, _ -> }) {
            val response = ServiceFactory.create(ApiReward::class.java).getCashInfo()
            cashInfo = response.data
            if (response.data.enable != 1) {
                cancelPulse()
                visibility = GONE
            } else {
                schedulePulse()
                visibility = VISIBLE
            }

            if (cashInfo?.status == 2) {
                progressText.text = "去抽奖"
            } else {
                // For example, currentIndex 3 and currentCount 5 show "3/5".
                progressText.text = "${response.data.currentIndex}/${response.data.currentCount}"
            }
            callback?.invoke()
        }
    }

    internal fun startRaffleFlow(activity: FragmentActivity) {
        activity.lifecycleScope.launch(CoroutineExceptionHandler { _, _ -> }) {
            if (cashInfo?.status == 2) {
                // Status 2 skips the ad; closing the dialog reloads the info to refresh the icon.
                RaffleDialog.show(activity) {
                    loadCashInfo(activity)
                }
                return@launch
            }

            val adResult = RewardAdController.showRewardAdOf(activity)
            if (adResult.isSuccess) {
                // Report, refetch and dialog run in sequence; if any call throws, the rest is
                // skipped by the silent handler.
                ServiceFactory.create(ApiReward::class.java).reportReward(adResult.params)
                val response = ServiceFactory.create(ApiReward::class.java).getCashInfo()

                cashInfo = response.data
                // Unlike loadCashInfo, this path neither checks status 2 nor starts or cancels the
                // pulse.
                progressText.text = "${response.data.currentIndex}/${response.data.currentCount}"
                if (response.data.enable != 1) {
                    visibility = GONE
                } else {
                    visibility = View.VISIBLE
                }
                RaffleDialog.show(activity) {
                    loadCashInfo(activity)
                }
            } else {
                // The failure message is shown only while the activity is still active.
                if (ActivityUtils.isActive(activity)) {
                    ToastUtils.showToastAt(context, adResult.msg, 0)
                }
            }
        }
    }

    private fun schedulePulse() {
        if (scheduled) return
        scheduled = true
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ pulseOnce() }, 3000L)
    }

    private fun pulseOnce() {
        val scaleAnimation = ScaleAnimation(
            1f, 1.1f, 1f, 1.1f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            // 200 ms grow plus one reversed repeat gives a pulse of about 400 ms.
            duration = 200L
            repeatCount = 1
            repeatMode = Animation.REVERSE
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    // After the icon pulse ends, pulse the progress text the same way
                    val textAnimation = ScaleAnimation(
                        1f, 1.1f, 1f, 1.1f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                    ).apply {
                        duration = 200L
                        repeatCount = 1
                        repeatMode = Animation.REVERSE
                    }
                    progressText.startAnimation(textAnimation)
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            })
        }

        cashView.startAnimation(scaleAnimation)

        // The method reposts itself, so pulses continue every 3 seconds until cancelPulse clears
        // the handler.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ pulseOnce() }, 3000L)
    }

    private fun cancelPulse() {
        scheduled = false
        handler.removeCallbacksAndMessages(null)
    }

    // The next load (on resume) schedules the pulse again.
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelPulse()
    }

    companion object{
        /**
         * Shared by every instance and outlives any single view; written by both load paths.
         */
        var cashInfo : CashInfo?=null
    }
}
