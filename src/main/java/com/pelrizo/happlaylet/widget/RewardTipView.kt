/*
 * Shows a reward hint while a reward video plays, either as a tip view laid over the activity's
 * decor view or as a custom long toast. The remote reward_tip_enable_type decides which of the two
 * appears. All state lives in the companion. A caller sets rewardEnabled and, if it wants, actTip,
 * then calls updateTipType to pick defaultTip from the ad, then calls showTip. showTip uses those
 * three values and then resets them. dismiss removes the tip view that showPlayTip added.
 */
package com.pelrizo.happlaylet.widget

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.text.HtmlCompat

import com.baidu.mobads.sdk.api.MobRewardVideoActivity
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.settings.RemoteConfig
import com.pelrizo.support.ad.baidu.info.BaiduAdInfo
import com.pelrizo.support.adp.reward.model.RewardWrapperModel
import com.pelrizo.support.utils.utils.ActivityUtils
import com.pelrizo.support.utils.utils.DisplayUtils

import kotlin.random.Random

class RewardTipView(context: Context) : FrameLayout(context) {
    companion object {
        /**
         * The tip view last added by showPlayTip. dismiss removes it and clears this.
         */
        private var instance: RewardTipView? = null

        /**
         * Kept so that the next showNormalToast can cancel the toast still showing.
         */
        private var toast: Toast? = null

        /**
         * Gates showTip. showTip sets it back to false, so each enable serves a single showTip
         * call.
         */
        private var rewardEnabled = false

        /**
         * HTML text for the toast. Null falls back to the built-in HTML in showNormalToast.
         */
        private var actTip: String? = null

        /**
         * HTML text for the tip view, chosen by updateTipType. Null or blank makes showPlayTip
         * show nothing.
         */
        private var defaultTip: String? = null

        fun getActTip(): String? {
            return actTip
        }

        fun setActTip(actTip: String?) {
            this.actTip = actTip
        }

        fun getDefaultTip(): String? {
            return defaultTip
        }

        fun setDefaultTip(defaultTip: String?) {
            this.defaultTip = defaultTip
        }

        fun getToast(): Toast? {
            return toast
        }

        fun setToast(toast: Toast?) {
            this.toast = toast
        }

        fun isRewardEnabled(): Boolean {
            return rewardEnabled
        }

        fun setRewardEnabled(rewardEnabled: Boolean) {
            this.rewardEnabled = rewardEnabled
        }

        fun getInstance(): RewardTipView? {
            return instance
        }

        fun setInstance(instance: RewardTipView?) {
            this.instance = instance
        }

        private fun getActTipA(): String? {
            return RemoteConfig.getString("reward_play_tip_act_a")
        }

        private fun getActTipB(): String? {
            return RemoteConfig.getString("reward_play_tip_act_b")
        }

        private fun getDefaultTipKey(): String? {
            return RemoteConfig.getString("reward_play_tip")
        }

        /**
         * Returns quietly when no tip is shown or its activity is destroyed. In the destroyed
         * case, instance stays set.
         */
        fun dismiss() {
            try {
                val instance = getInstance() ?: return
                instance.context ?: return
                if (ActivityUtils.isDestroyed(instance.context)) {
                    return
                }
                val parent = instance.parent
                if (parent is ViewGroup) {
                    parent.removeView(getInstance())
                }
                RewardTipView.setInstance(null)
            } catch (ignore: Throwable) {
            }
        }

        /**
         * A blank reward_tip_enable_type leaves defaultTip as it was. For a BaiduAdInfo, actUrl
         * "1" or "2" picks tip variant A or B. Any other ad, or any other actUrl, gets the plain
         * reward_play_tip text.
         */
        fun updateTipType(rewardWrapperModel: RewardWrapperModel?) {
            try {
                val remoteType = RemoteConfig.getString("reward_tip_enable_type")
                // A blank type means tips are off, so there is no point in picking text.
                if (remoteType.isNullOrBlank()) {
                    return
                }
                val wrapper = rewardWrapperModel?.wrapper
                val ad = wrapper?.adInfo
                // Only a Baidu ad carries the actUrl that selects the variant.
                if (ad is BaiduAdInfo) {
                    val actId = ad.adData?.actUrl
                    when (actId) {
                        "1" -> {
                            setDefaultTip(getActTipA())
                        }
                        "2" -> {
                            setDefaultTip(getActTipB())
                        }
                        else -> {
                            setDefaultTip(getDefaultTipKey())
                        }
                    }
                } else {
                    setDefaultTip(getDefaultTipKey())
                }
            } catch (ignore: Throwable) {
            }
        }

        /**
         * Type "1" shows the tip view and "2" the toast. Type "3" shows one of the two, picked at
         * random, and "4" shows both. Type "5" shows the tip view only inside
         * MobRewardVideoActivity. Any other value shows nothing.
         */
        fun showTip(activity: Activity) {
            if (isRewardEnabled()) {
                when (RemoteConfig.getString("reward_tip_enable_type")) {
                    "1" -> {
                        showPlayTip(activity)
                    }
                    "2" -> {
                        showNormalToast(activity)
                    }
                    "3" -> {
                        // nextInt(2) yields only 0 or 1, so exactly one of the two shows, each
                        // with an even chance.
                        when (Random.nextInt(2)) {
                            0 -> {
                                showPlayTip(activity)
                            }
                            1 -> {
                                showNormalToast(activity)
                            }
                        }
                    }
                    "4" -> {
                        showPlayTip(activity)
                        showNormalToast(activity)
                    }
                    "5" -> {
                        // This compares exact class names, so a subclass of MobRewardVideoActivity
                        // does not match.
                        if (activity.javaClass.name == MobRewardVideoActivity::class.java.name) {
                            showPlayTip(activity)
                        }
                    }
                }
            }
            // The reset runs whether or not anything was shown, so a later showTip needs fresh
            // values.
            setActTip(null)
            setDefaultTip(null)
            setRewardEnabled(false)
        }

        private fun showPlayTip(activity: Activity) {
            val text = getDefaultTip()
            // Returns before creating any view, so a blank tip never leaves an empty overlay
            // behind.
            if (text.isNullOrBlank()) {
                return
            }
            try {
                val decorView = activity.window.decorView
                if (decorView is ViewGroup) {
                    // A new view is made on each call, and it replaces the companion reference.
                    setInstance(RewardTipView(activity))
                    getInstance()?.setText(getDefaultTip())
                    // addView without params lets the decor view create FrameLayout.LayoutParams,
                    // which the cast below relies on.
                    decorView.addView(getInstance())
                    getInstance()?.let { tipView ->
                        val lp = tipView.layoutParams as FrameLayout.LayoutParams
                        // A 90 dp top margin places the tip below the top edge of the window.
                        lp.topMargin = DisplayUtils.dp2px(activity, 90)
                        tipView.layoutParams = lp
                    }
                }
            } catch (ignore: Throwable) {
            }
        }

        private fun showNormalToast(context: Context) {
            // Skips contexts whose activity is already destroyed, where showing a toast could
            // fail.
            if (ActivityUtils.isDestroyed(context) ) {
                return
            }
            // Cancels the previous toast so repeated calls replace it instead of queueing behind
            // it.
            getToast()?.cancel()
            val toastView = LayoutInflater.from(context).inflate(R.layout.layout_reward_toast_normal, null)
            setToast(Toast(context))
            toastView.findViewById<TextView>(R.id.tv_text).text = HtmlCompat.fromHtml(
                    getActTip() ?: """看完视频可获得<br/>全部<font color='#ffe67e'>红包奖励</font>""",
                    HtmlCompat.FROM_HTML_MODE_LEGACY)
            getToast()?.setView(toastView)
            // FILL_HORIZONTAL stretches the toast across the screen width.
            getToast()?.setGravity(Gravity.FILL_HORIZONTAL, 0, 0)
            getToast()?.duration = Toast.LENGTH_LONG
            getToast()?.show()
        }
    }

    /**
     * Holds the tv_intro text view from the inflated layout.
     */
    private val tipText: TextView

    init {
        val rootView = LayoutInflater.from(context).inflate(R.layout.widget_reward_tip, this)
        tipText = rootView.findViewById(R.id.tv_intro)
        // Default text, shown until setText replaces it.
        tipText.text = HtmlCompat.fromHtml("观看完整视频可获得<b><font color='#ffe67e'>现金</font></b>", HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Null or blank text hides the view and keeps the old text. Nothing here sets the view back to
     * VISIBLE.
     */
    fun setText(text: String?) {
        if (text == null || text.isBlank()) {
            visibility = View.GONE
            return
        }
        // Legacy HTML mode, so the remote strings can use tags such as font and br.
        tipText.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}
