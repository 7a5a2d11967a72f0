/*
 * Shows a full-width coin reward dialog that the user can't cancel: a "+amount" line, an optional
 * "+extra" line, an optional ad card, and a pulsing receive button. Both launcher functions put
 * the amount, extra text and ad flag into the arguments bundle, keep the callback on the instance,
 * and commit the dialog under the class's canonical name. onCreateView inflates the layout once,
 * then calls initViews to bind views and start the animation, then setupContent to read the
 * arguments. setupContent must run after initViews because it writes to the lateinit views.
 * Tapping receive shows an interstitial if ads are on, dismisses the dialog, then runs the
 * callback.
 */
package com.pelrizo.happlaylet.widget.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.config.RewardRules
import com.pelrizo.happlaylet.utils.InterstitialAdManager
import com.pelrizo.happlaylet.utils.RewardAdController

class RewardCoinDialog : DialogFragment() {

    private lateinit var rootView: View
    private lateinit var extraView: View
    private lateinit var contentTextView: TextView
    private lateinit var contextExtraView: TextView
    private lateinit var receiveBtn: View
    private lateinit var adStreamVg: ViewGroup
    /**
     * Kept only as a field, not in the arguments bundle, and invoked after the dismiss on a
     * receive tap.
     */
    private var callback: (() -> Unit)? = null

    /**
     * Overwritten from "contentAdShow" in setupContent; it controls both the ad card and the
     * interstitial shown on a tap.
     */
    private var showAd = true

    companion object Launcher {

        /**
         * Always stores true as the ad flag, so the ad card and the interstitial are both enabled.
         */
        fun show(
            context: Context,
            rewardNum: String,
            extra: String?,
            callback: (() -> Unit)? = null
        ) {
            // Throws instead of returning quietly, because supportFragmentManager exists only on
            // FragmentActivity.
            if (context !is FragmentActivity) {
                throw IllegalArgumentException("context 上下文需为FragmentActivity")
            }
            val dialog = RewardCoinDialog()
            val data = Bundle()
            data.putString("contentText", rewardNum)
            data.putBoolean("contentAdShow", true)
            data.putString("contentExtra", extra)
            dialog.arguments = data
            dialog.callback = callback
            dialog.showDialog(context.supportFragmentManager)
        }

        /**
         * Same as show, except the caller chooses the ad flag and must pass the callback
         * explicitly.
         */
        fun showWithAdFlag(
            context: Context,
            rewardNum: String,
            extra: String?,
            showAd: Boolean,
            callback: (() -> Unit)?
        ) {
            if (context !is FragmentActivity) {
                throw IllegalArgumentException("context 上下文需为FragmentActivity")
            }
            val dialog = RewardCoinDialog()
            val data = Bundle()
            data.putString("contentText", rewardNum)
            data.putBoolean("contentAdShow", showAd)
            data.putString("contentExtra", extra)
            dialog.arguments = data
            dialog.callback = callback
            dialog.showDialog(context.supportFragmentManager)
        }
    }

    private fun initViews() {
        extraView = rootView.findViewById(R.id.extra_layout)
        contextExtraView = rootView.findViewById(R.id.context_extra)
        contentTextView = rootView.findViewById(R.id.context_text)
        receiveBtn = rootView.findViewById(R.id.recive_btn)
        adStreamVg = rootView.findViewById(R.id.ad_stream_vg)

        // Scales from 100% to 90% around the view's centre. With 400 ms and infinite REVERSE
        // repeats, one shrink-and-grow cycle takes 800 ms.
        val animation = ScaleAnimation(
            1.0f, 0.9f, 1.0f, 0.9f, // X轴和Y轴的缩放倍数
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        animation.duration = 400
        animation.repeatCount = Animation.INFINITE
        animation.repeatMode = Animation.REVERSE
        receiveBtn.startAnimation(animation)
        // Blocks dismissal by the back key; onStart separately blocks taps outside the dialog.
        isCancelable = false
    }

    private fun setupContent() {
        arguments?.getString("contentText")?.run {
            // For example, "50" is shown as "+50"; if the key is missing, the layout's own text
            // stays.
            contentTextView.text = "+" + this
        }

        // A null or blank extra goes to the run branch, which hides the extra row and enlarges the
        // main amount to 30sp. The let branch returns Unit, so the run branch never also runs.
        arguments?.getString("contentExtra")?.takeIf { it.isNotBlank() }?.let {
            extraView.visibility = View.VISIBLE
            contextExtraView.text = "+${it}"
        } ?: run {
            extraView.visibility = View.GONE
            contentTextView.textSize = 30f
        }

        arguments?.run {
            // A missing key gives true, the same default as the field.
            showAd = this.getBoolean("contentAdShow", true)
        }
        receiveBtn.setOnClickListener {
            // Any failure while showing the interstitial is swallowed, so the dismiss and the
            // callback still happen.
            runCatching {
                if (showAd) {
                    InterstitialAdManager.showPageChangeAd(requireActivity())
                }
            }
            dismissAllowingStateLoss()
            callback?.invoke()
        }
        if (showAd) {
            // The ad card is loaded into adStreamVg using RewardRules.rdsRule only when ads are
            // enabled.
            RewardAdController.showCardView(
                rule = RewardRules.rdsRule, mAdContainer = adStreamVg
            )
        }
    }

    /**
     * Removes any fragment already under this tag in the same transaction, so the new dialog
     * replaces it. commitAllowingStateLoss avoids throwing when the activity's state is already
     * saved.
     */
    private fun showDialog(activity: FragmentManager) {
        val tr: FragmentTransaction = activity.beginTransaction()
        val prevFragment =
            activity.findFragmentByTag(RewardCoinDialog::class.java.canonicalName)
        if (prevFragment != null) {
            tr.remove(prevFragment)
        }
        if (this.isAdded) {
            tr.show(this)
        } else {
            tr.add(this, RewardCoinDialog::class.java.canonicalName)
        }
        tr.commitAllowingStateLoss()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.custom_dialog_style)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflation and setup run only once per instance; a later onCreateView returns the same
        // rootView.
        if (!::rootView.isInitialized) {
            rootView = inflater.inflate(R.layout.dialog_reward_coin, container, false)
            initViews()
            setupContent()
        }
        return rootView
    }

    /**
     * Window attributes are set here because the dialog window exists by this point; the width is
     * the full screen width in pixels.
     */
    override fun onStart() {
        super.onStart()
        val dm = resources.displayMetrics
        dialog?.window?.let { window ->
            window.attributes = window.attributes.also {
                it.width = dm.widthPixels // 设置宽度
                it.gravity = Gravity.CENTER
            }
        }
        dialog?.setCanceledOnTouchOutside(false)
    }


}
