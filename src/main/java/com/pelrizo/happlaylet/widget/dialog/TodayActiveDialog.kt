/*
 * Shows a non-cancellable dialog with the user's reward-video progress for today and lets them
 * watch a reward ad or close. The Launcher companion puts both counts into the arguments Bundle
 * and stores the caller's callback before adding the fragment. A tap on the watch button starts a
 * coroutine that shows the ad, claims the reward and opens RewardCoinDialog. Closing that coin
 * dialog refreshes user info and then invokes the callback. Any exception thrown in that coroutine
 * goes to ClaimExceptionHandler.
 */
package com.pelrizo.happlaylet.widget.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.drama.ApiReward
import com.pelrizo.happlaylet.utils.RewardAdController
import com.pelrizo.happlaylet.utils.UserInfoHelper
import com.pelrizo.happlaylet.utils.ToastUtils
import com.pelrizo.support.data.ServiceFactory
import com.pelrizo.support.utils.utils.ActivityUtils
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class TodayActiveDialog : DialogFragment() {

    private lateinit var rootView: View
    private var todayVideoNum = 0
    private var needTodayVideoNum = 0
    /**
     * Set only by Launcher.show and run after the coin dialog closes; it is not in the arguments
     * Bundle.
     */
    private var callback: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.custom_dialog_style)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates and wires the views only once per instance, so a later onCreateView call reuses
        // the same view.
        if (!this::rootView.isInitialized) {
            rootView = inflater.inflate(R.layout.dialog_today_active, container, false)
            initViews()
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        val dm = resources.displayMetrics
        dialog?.window?.apply {
            val attributes = attributes
            // The dialog is 80% of the screen width; on a 1080 px wide screen that is 864 px.
            attributes.width = (dm.widthPixels * 0.8F).toInt()
            attributes.gravity = Gravity.CENTER
            setAttributes(attributes)
        }
        dialog?.setCanceledOnTouchOutside(false)
    }

    private fun initViews() {
        this.isCancelable = false
        arguments?.also {
            // Bundle.getInt returns 0 when the key is missing, so the counts default to 0.
            todayVideoNum = it.getInt(KEY_TODAY_VIDEO_NUM)
        }
        arguments?.also {
            needTodayVideoNum = it.getInt(KEY_NEED_TODAY_VIDEO_NUM)
        }
        val todayActiveNumTv = rootView.findViewById<TextView>(R.id.today_active_num)
        val goWatchView = rootView.findViewById<View>(R.id.go_watch_view)
        val cancelBtn = rootView.findViewById<View>(R.id.cancel_btn)
        // With 2 videos watched out of 5 needed, the text ends in "2/5".
        todayActiveNumTv.text = "（观看视频广告 $todayVideoNum/$needTodayVideoNum"
        goWatchView.setOnClickListener(this::onGoWatchClick)
        cancelBtn.setOnClickListener(this::onCancelClick)
    }

    private fun onGoWatchClick(view: View) {
        val activity = activity ?: return
        // The handler turns an exception from the ad or the network call into a toast, so it does
        // not crash the app.
        lifecycleScope.launch(ClaimExceptionHandler(activity)) {
            //拉激励视频广告
            val ord = RewardAdController.showRewardAdOf(activity)
            if (!ord.isSuccess) {
                ToastUtils.showToast(activity, ord.msg)
                return@launch
            }
            val apiService = ServiceFactory.create(ApiReward::class.java)
            //领取激励
            val resp = apiService.claimReward(6, ord.params)
            val data = resp.data
            if (data == null || resp.code != 0) {
                ToastUtils.showToast(activity, resp.msg)
                return@launch
            }
            //金额为空或解析失败时按0处理
            var amount = 0
            // A non-integer string such as "1.5" throws inside runCatching and leaves amount at 0,
            // while "12" gives 12.
            runCatching {
                val amountStr = data.amount
                if (amountStr != null) {
                    amount = amountStr.toInt()
                }
            }
            //显示领取金币对话框
            RewardCoinDialog.show(activity, amount.toString(), data.zgCoupons) {
                UserInfoHelper.refreshUserInfo()
                callback?.invoke()
            }
            // This dialog is dismissed right after the coin dialog is requested, so the coin
            // dialog stays on screen alone.
            dismissAllowingStateLoss()
        }
    }

    /**
     * Cancel refreshes user info but never invokes the callback.
     */
    private fun onCancelClick(view: View) {
        dismissAllowingStateLoss()
        UserInfoHelper.refreshUserInfo()
    }

    private class ClaimExceptionHandler(
        private val activity: FragmentActivity
    ) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Shows the toast only while the activity is still alive.
            if (ActivityUtils.isActivityAlive(activity)) {
                ToastUtils.showToast(activity, "${exception.message}")
            }
        }
    }

    private fun showDialog(manager: FragmentManager) {
        val ft = manager.beginTransaction()
        // Any fragment already registered under this class's tag is removed in the same
        // transaction that adds this one.
        val findFragment = manager.findFragmentByTag(TodayActiveDialog::class.java.canonicalName)
        if (findFragment != null) {
            ft.remove(findFragment)
        }
        if (this.isAdded) {
            ft.show(this)
        } else {
            ft.add(this, TodayActiveDialog::class.java.canonicalName)
        }
        // Allowing state loss lets the commit go through after the activity has saved its state,
        // at the cost of losing this change if the state is restored.
        ft.commitAllowingStateLoss()
    }

    companion object Launcher {
        private const val KEY_TODAY_VIDEO_NUM = "keyTodayVideoNum"
        private const val KEY_NEED_TODAY_VIDEO_NUM = "keyNeedTodayVideoNum"

        fun show(
            context: Context,
            todayVideoNum: Int,
            needTodayVideoNum: Int,
            callback: (() -> Unit)?
        ) {
            // A plain Context cannot supply a supportFragmentManager, so anything other than a
            // FragmentActivity is rejected.
            if (context !is FragmentActivity) {
                throw  IllegalArgumentException("context 上下文需为FragmentActivity")
            }
            val dialog = TodayActiveDialog()
            val bundle = Bundle()
            bundle.putInt(KEY_TODAY_VIDEO_NUM, todayVideoNum)
            bundle.putInt(KEY_NEED_TODAY_VIDEO_NUM, needTodayVideoNum)
            dialog.arguments = bundle
            dialog.callback = callback
            dialog.showDialog(context.supportFragmentManager)
        }
    }
}
