/*
 * Shows a non-cancelable unlock dialog with a receive button, a cancel button and, when
 * DeblockFeedCooldown reports a cooldown, an ad card inside it. The factory create methods build
 * the dialog, store the callbacks in fields, add it to the activity's fragment manager at once and
 * return the instance. Receive only runs its callback and leaves the dialog open, so the caller
 * drives the dialog through showLoadingState and showReadyState. Cancel tries to show an
 * interstitial ad, then dismisses the dialog and runs its callback.
 */
package com.pelrizo.happlaylet.widget.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.config.RewardRules
import com.pelrizo.happlaylet.utils.DeblockFeedCooldown
import com.pelrizo.happlaylet.utils.InterstitialAdManager
import com.pelrizo.happlaylet.utils.RewardAdController

class DeblockingDialog : DialogFragment() {

    companion object DeblockingDialogFactory {
        fun create(
            context: Context,
            onReceiveClick: (() -> Unit)?,
            onCancelClick: (() -> Unit)?
        ): DeblockingDialog {
            // Only a FragmentActivity exposes supportFragmentManager, so any other context fails
            // at once with IllegalArgumentException.
            if (context !is FragmentActivity) {
                throw IllegalArgumentException("context 上下文需为FragmentActivity")
            }
            val dialog = DeblockingDialog()
            // An empty Bundle; nothing in this class reads from the arguments.
            dialog.arguments = Bundle()
            setReceiveCallback(dialog, onReceiveClick)
            setCancelCallback(dialog, onCancelClick)
            val fragmentManager = context.supportFragmentManager
            launchDialog(dialog, fragmentManager)
            return dialog
        }

        /**
         * Adapts the two interfaces to lambdas. The dialog variable is lateinit and is assigned
         * only after the inner create returns. The receive lambda works because it runs on a later
         * click, and by then dialog holds the returned instance.
         */
        fun create(context: Context, receive: ReceiveAction, cancel: CancelAction): DeblockingDialog {
            lateinit var dialog: DeblockingDialog
            dialog = create(context, { receive.action(dialog) }, cancel::action)
            return dialog
        }

        private fun setCancelCallback(dialog: DeblockingDialog, callback: (() -> Unit)?) {
            dialog.cancelCallback = callback
        }

        private fun setReceiveCallback(dialog: DeblockingDialog, callback: (() -> Unit)?) {
            dialog.receiveCallback = callback
        }

        private fun launchDialog(dialog: DeblockingDialog, manager: FragmentManager) {
            dialog.showDialog(manager)
        }
    }

    /**
     * Receives the dialog itself, so the handler can switch it to the loading or ready state.
     */
    interface ReceiveAction {
        fun action(deblockingDialog: DeblockingDialog)
    }

    interface CancelAction {
        fun action()
    }

    private lateinit var rootView: View
    private var receiveCallback: (() -> Unit)? = null
    private var cancelCallback: (() -> Unit)? = null

    private lateinit var cancelBtn: View
    private lateinit var receiveBtn: View
    private lateinit var loadingIcon: ImageView

    private fun bindViews() {
        cancelBtn = rootView.findViewById(R.id.cancel_btn)
        receiveBtn = rootView.findViewById(R.id.recive_btn)
        loadingIcon = rootView.findViewById(R.id.icon_play)
        isCancelable = false
    }

    private fun setupListeners() {
        // During the cooldown, RewardAdController puts a card view with RewardRules.bannerRule
        // into the ad_stream_vg container. Otherwise the container is left as the layout defines
        // it.
        val isInCooldown = DeblockFeedCooldown.isInCooldown()
        if (isInCooldown) {
            val containerAd = rootView.findViewById<ViewGroup>(R.id.ad_stream_vg)
            val rule = RewardRules.bannerRule
            RewardAdController.showCardView(rule, containerAd)
        }
        receiveBtn.setOnClickListener { onReceiveClicked(it) }
        cancelBtn.setOnClickListener { onCancelClicked(it) }
    }

    /**
     * Nothing is dismissed here; the receive callback decides when the dialog closes.
     */
    private fun onReceiveClicked(view: View) {
        receiveCallback?.invoke()
    }

    private fun onCancelClicked(view: View) {
        // requireActivity throws when the fragment is not attached. Any Throwable from it or from
        // the ad call is swallowed, so the dismissal and the cancel callback still run.
        try {
            val activity = requireActivity()
            InterstitialAdManager.showLaunchAd(activity)
        } catch (t: Throwable) {
        }
        dismissAllowingStateLoss()
        cancelCallback?.invoke()
    }

    private fun showDialog(manager: FragmentManager) {
        val ft = manager.beginTransaction()
        val prev = manager.findFragmentByTag(DeblockingDialog::class.java.canonicalName)
        prev?.let { ft.remove(it) }
        // Uses the same single-tag scheme: a fragment already under this class's canonical name is
        // removed before this one is added, and an instance that is already added is only shown.
        if (isAdded) ft.show(this) else ft.add(this, DeblockingDialog::class.java.canonicalName)
        ft.commitAllowingStateLoss()
    }

    /**
     * Touches lateinit views, so this must only be called after onCreateView has run. Turning off
     * clicks stops repeated taps while the icon spins, and showReadyState restores both.
     */
    fun showLoadingState() {
        receiveBtn.isClickable = false
        loadingIcon.setImageResource(R.drawable.img_loading_icon)
        val rotateAnim = AnimationUtils.loadAnimation(this.activity, R.anim.rotate_loading)
        loadingIcon.startAnimation(rotateAnim)
    }

    fun showReadyState() {
        receiveBtn.isClickable = true
        loadingIcon.setImageResource(R.drawable.img_play_icon)
        loadingIcon.clearAnimation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.custom_dialog_style)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates only once, so a repeated onCreateView on the same instance returns the existing
        // view without binding the listeners or loading the ad card again.
        if (!this::rootView.isInitialized) {
            rootView = inflater.inflate(R.layout.dialog_deblock_playlet, container, false)
            bindViews()
            setupListeners()
            isCancelable = false
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        val dm = resources.displayMetrics
        dialog?.window?.let {
            val lp = it.attributes
            // The window spans the full screen width in pixels and is centered.
            lp.width = dm.widthPixels
            lp.gravity = Gravity.CENTER
            it.attributes = lp
        }
        dialog?.setCanceledOnTouchOutside(false)
    }

}
