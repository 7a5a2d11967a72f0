/*
 * Shows a treasure box dialog that cannot be cancelled. The box pulses and an ad card sits below
 * it. Tapping receive plays a rewarded ad. If the ad succeeds, the ad's context values are sent to
 * claimReward. A good reply closes this dialog and opens RewardCoinDialog, which gets the stored
 * callback. Both click handlers share the claiming flag: it blocks a second receive and blocks
 * cancel while a claim runs, and every failure path clears it. Instances come from the companion
 * show, which sets the callback before showFragment adds the dialog under the class's canonical
 * name as its tag.
 */
package com.pelrizo.happlaylet.widget.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.ScaleAnimation
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.config.RewardRules
import com.pelrizo.happlaylet.drama.ApiReward
import com.pelrizo.happlaylet.utils.InterstitialAdManager
import com.pelrizo.happlaylet.utils.RewardAdController
import com.pelrizo.happlaylet.utils.ToastUtils
import com.pelrizo.support.data.ServiceFactory
import com.pelrizo.support.utils.utils.ActivityUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class TreasureBoxDialog : androidx.fragment.app.DialogFragment() {
    /**
     * This class never calls the callback itself; it only passes it on to RewardCoinDialog after a
     * successful claim.
     */
    private var callback: (() -> Unit)? = null
    private lateinit var rootView: View
    private lateinit var receiveBtn: View
    private lateinit var cancelBtn: View
    private lateinit var loadingIcon: android.widget.ImageView
    private lateinit var adStreamVg: android.view.ViewGroup
    /**
     * Becomes true on a receive tap. It goes back to false when the ad fails, when the claim
     * request fails or throws, or when the claim succeeds.
     */
    private var claiming: Boolean = false
    private lateinit var boxView: View

    private fun bindViews() {
        receiveBtn = rootView.findViewById(R.id.recive_btn)
        cancelBtn = rootView.findViewById(R.id.cancel)
        loadingIcon = rootView.findViewById<android.widget.ImageView>(R.id.icon)
        adStreamVg = rootView.findViewById<android.view.ViewGroup>(R.id.ad_stream_vg)
        boxView = rootView.findViewById(R.id.box_treasure)
    }

    private fun setupViews() {
        // The back key cannot dismiss the dialog, so it closes only through the cancel button or a
        // successful claim.
        isCancelable = false
        // Scales from 1 to 0.9 about the view's center in 400 ms, then reverses, forever, so the
        // box completes one pulse (1 to 0.9 to 1) every 800 ms.
        val scaleAnimation =
            ScaleAnimation(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        scaleAnimation.duration = 400
        scaleAnimation.setRepeatCount(Animation.INFINITE)
        scaleAnimation.setRepeatMode(Animation.REVERSE)
        boxView.startAnimation(scaleAnimation)
        cancelBtn.setOnClickListener(View.OnClickListener(this::onCancelClick))
        receiveBtn.setOnClickListener(View.OnClickListener(this::onReceiveClick))

        RewardAdController.showCardView(RewardRules.tbRule, adStreamVg)
    }

    /**
     * 点击了取消按钮
     */
    private fun onCancelClick(view: View) {
        // A cancel tap during a claim is ignored, so the dialog stays open until the claim result
        // arrives.
        if (!claiming) {
            // Any error from the interstitial is swallowed so the dialog is still dismissed.
            try {
                InterstitialAdManager.showLaunchAd(requireActivity())
            } catch (_: Throwable) {
            }
            dismissAllowingStateLoss()
        }
    }

    /**
     * 点击了立即领取按钮
     */
    private fun onReceiveClick(view: View) {
        // Returns without doing anything when the fragment is not attached to a FragmentActivity.
        val actInstance = (activity as? FragmentActivity) ?: return

        if (claiming) {
            return
        }
        // Set before the ad starts so a fast second tap cannot start another ad.
        claiming = true
        RewardAdController.showRewardAdOf(actInstance) { success, msg, ctx ->
            if (success) {
                // If the request coroutine throws, this handler puts back the idle icon, stops the
                // spinner and clears the flag.
                val errorHandler = CoroutineExceptionHandler { _, _ ->
                    claiming = false
                    loadingIcon.setImageResource(R.drawable.img_play_icon)
                    loadingIcon.clearAnimation()
                    ToastUtils.showToast(actInstance, "")
                }
                // The coroutine runs in the activity's lifecycleScope, so it is tied to the
                // activity rather than to this dialog.
                actInstance.lifecycleScope.launch(errorHandler) {
                    val params = mutableMapOf<String, String>()
                    // Copies only non-blank values. For example, a to "x", b to "" and c to null
                    // becomes just a to "x".
                    ctx.forEach { (key, value) ->
                        value?.takeIf { it.isNotBlank() }?.let { params.put(key, value) }
                    }
                    loadingIcon.setImageResource(R.drawable.img_loading_icon)
                    val loadingAnime = AnimationUtils.loadAnimation(actInstance, R.anim.rotate_loading)
                    loadingIcon.startAnimation(loadingAnime)
                    val resp = ServiceFactory.create(ApiReward::class.java).claimReward(
                        2,
                        params,
                        5
                    )
                    val result = resp.data
                    // A reply counts as success only when data is non-null and code is 0. Data
                    // with code 1 is a failure and shows resp.msg.
                    if (result != null && resp.code == 0) {
                        claiming = false
                        // This dialog is dismissed before the coin dialog opens, so the two are
                        // not stacked on screen.
                        dismissAllowingStateLoss()
                        RewardCoinDialog.Launcher.show(
                            actInstance,
                            result.amount ?: "",
                            result.zgCoupons,
                            callback)
                    } else {
                        claiming = false
                        loadingIcon.setImageResource(R.drawable.img_play_icon)
                        loadingIcon.clearAnimation()
                        ToastUtils.showToast(actInstance, resp.msg)
                    }
                }
            } else {
                claiming = false
                // The ad-failure toast is skipped once the activity is destroyed.
                if (!ActivityUtils.isActivityDestroyed(actInstance)) {
                    Toast.makeText(actInstance, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showFragment(fragmentManager: FragmentManager) {
        val transaction = fragmentManager.beginTransaction()
        // Any fragment already under this tag is removed in the same transaction, so only one box
        // dialog remains.
        fragmentManager.findFragmentByTag(TreasureBoxDialog::class.java.canonicalName)?.let {
            transaction.remove(it)
        }
        // If this instance is already added, it is only shown again rather than added a second
        // time.
        if (isAdded) {
            transaction.show(this)
        } else {
            transaction.add(this, TreasureBoxDialog::class.java.canonicalName)
        }
        transaction.commitAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.custom_dialog_style)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated only once. When the view is created again, the same root is
        // returned and listeners and the animation are not bound twice.
        if (!this::rootView.isInitialized) {
            rootView = inflater.inflate(R.layout.dialog_treasure_box, container, /*attachToRoot*/false)
            bindViews()
            setupViews()
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        val dm = resources.displayMetrics
        dialog?.let { dialog ->
            val window = dialog.window
            window?.let {
                val params = it.attributes
                //设置Dialog大小
                params.width = dm.widthPixels
                params.gravity = Gravity.CENTER
                it.attributes = params
            }
        }
        // 让弹窗显示区域外部点击无效
        dialog?.setCanceledOnTouchOutside(false)
    }

    companion object {
        /**
         * 展示宝箱
         * @param context FragmentActivity
         */
        fun show(context: Context, callback: (() -> Unit)?) {
            // A FragmentActivity is required because the dialog is shown through its
            // supportFragmentManager.
            if (context !is FragmentActivity) {
                throw IllegalArgumentException("context 上下文需为FragmentActivity")
            }
            val treasureBoxDialog = TreasureBoxDialog()
            val arguments = Bundle()
            arguments.putString("contentText", "")
            treasureBoxDialog.arguments = arguments
            treasureBoxDialog.callback = callback
            treasureBoxDialog.showFragment(context.supportFragmentManager)
        }
    }
}
