package com.pelrizo.happlaylet.utils

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.pelrizo.happlaylet.config.RewardRule
import com.pelrizo.happlaylet.widget.RewardTipView
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.adp.listener.AdListener
import com.pelrizo.support.adp.reward.RewardAdManager
import com.pelrizo.support.adp.reward.model.RewardWrapperModel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.random.Random

/**
 * Shows the best cached reward video and tells whether the user earned the reward, with the ad's data that
 * the server's reward claim takes; and places feed cards in dialogs.
 */
object RewardAdController {
    /**
     * The timeout check runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    suspend fun showRewardAdOf(activity: FragmentActivity): AdRewardResult = suspendCancellableCoroutine { cont ->
        showRewardAdOf(activity) { success, msg, params ->
            if (cont.isActive) {
                // Null values are dropped from the params. A cancelled caller gets no result.
                cont.resume(AdRewardResult(success, msg, params.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()))
            }
        }
    }

    /**
     * [result] gets, once: whether the reward was earned, a message when not, and the ad's data. An ad that has
     * not started within the reward timeout counts as failed.
     */
    fun showRewardAdOf(activity: FragmentActivity, result: (success: Boolean, msg: String?, params: Map<String, String?>) -> Unit) {
        // result must fire once, but the timeout, onClose, onError and "no ad" can each try to
        // finish.
        var finished = false
        var shown = false
        var rewarded = false
        var model: RewardWrapperModel? = null
        val finish = { success: Boolean, msg: String?, params: Map<String, String?> ->
            if (!finished) {
                finished = true
                result(success, msg, params)
            }
        }
        // Seconds from the ad config, or 10 when the provider throws. For example, 10 gives a
        // 10000 ms delay.
        val timeoutSeconds = runCatching { AdManager.getConfig().rewardTimeoutProvider() }.getOrDefault(10)
        // The timeout is not removed once the ad shows. It only checks shown and then does
        // nothing.
        handler.postDelayed({ if (!shown) finish(false, "广告加载超时", emptyMap()) }, timeoutSeconds * 1000L)
        RewardAdManager.show(activity, object : AdListener {
            override fun onShow() {
                // Once shown, the timeout can no longer fail the call. Only close or error ends
                // it.
                shown = true
            }

            override fun onSuccess() {
                rewarded = true
            }

            override fun onClose(ad: AdInfo) {
                RewardTipView.setRewardEnabled(false)
                RewardTipView.dismiss()
                // Earned only if onSuccess came before the close. The tip view is switched off and
                // dismissed before the result is given.
                finish(rewarded, if (rewarded) null else "未完成观看", paramsOf(ad, model))
            }

            override fun onError(msg: String) {
                // Errors carry no ad params.
                finish(false, msg, emptyMap())
            }
        }) { shownModel ->
            model = shownModel
            // A null model means there was no cached ad to show.
            if (shownModel == null) return@show finish(false, "暂无广告", emptyMap())
            // the ad's activity, once it resumes, shows the tip for this ad
            RewardTipView.updateTipType(shownModel)
            RewardTipView.setRewardEnabled(true)
        }
    }

    /**
     * adKey prefers the shown model's key over the slot's. "ecpm" is taken from ad.or.
     */
    private fun paramsOf(ad: AdInfo, model: RewardWrapperModel?): Map<String, String?> = mapOf(
        "adSlot" to ad.adSlot, "sid" to ad.sid, "adKey" to (model?.adKey ?: ad.adKey), "ecpm" to ad.or,
        "gid" to ad.gid, "pmt" to ad.pmt
    )

    /**
     * With the odds of [rule], places a feed ad in [mAdContainer] after the rule's delay (seconds).
     */
    fun showCardView(rule: RewardRule, mAdContainer: ViewGroup) {
        // rate is a percent. nextInt(100) gives 0..99, so rate 30 passes 30 of 100 draws, 0 never
        // passes, and 100 or more always does.
        if (!rule.enabled || Random.nextInt(100) >= rule.rate) return
        // delayTime is in seconds. For example, 2 gives 2000 ms.
        mAdContainer.postDelayed({
            // With no ad view ready at that moment, the container is left as it was. The view is
            // detached from any old parent because a view with a parent cannot be added again.
            val view = AdViewManager.fetchAdView() ?: return@postDelayed
            (view.parent as? ViewGroup)?.removeView(view)
            mAdContainer.removeAllViews()
            mAdContainer.addView(view)
        }, (rule.delayTime * 1000).toLong())
    }
}
