/*
 * Shows a sign-in reward dialog that the user can't cancel, sized to 80% of the screen width, with
 * "+rewardNum", a watch button and a cancel button. Launcher.show puts the reward in the arguments
 * and commits the dialog under the class's canonical name, replacing any earlier one. Tapping
 * watch starts a coroutine on the fragment's lifecycleScope. It shows a reward ad, then on success
 * claims the reward with the ad's params and opens RewardCoinDialog with the base amount plus the
 * returned amount. When that dialog is closed, it refreshes user info. A failed ad, a failed claim
 * or cancel refreshes user info and closes the dialog; thrown exceptions reach ExceptionHandler
 * instead.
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
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.drama.ApiReward
import com.pelrizo.happlaylet.utils.RewardAdController
import com.pelrizo.happlaylet.utils.ToastUtils
import com.pelrizo.happlaylet.utils.UserInfoHelper
import com.pelrizo.support.data.ServiceFactory
import com.pelrizo.support.utils.utils.ActivityUtils
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class SignInDialog : DialogFragment() {

    private lateinit var rootView: View
    /**
     * Read from the arguments in initViews; getInt returns 0 if the key is missing.
     */
    private var rewardNum: Int = 0

    companion object Launcher {

        fun show(context: Context, rewardNum: Int) {
            if (context !is FragmentActivity) {
                throw IllegalArgumentException("context 上下文需为FragmentActivity")
            }
            val dialog = SignInDialog()
            val data = Bundle()
            data.putInt("keyRewardNum", rewardNum)
            dialog.arguments = data
            dialog.showDialog(context.supportFragmentManager)
        }
    }

    private fun initViews() {
        isCancelable = false
        arguments?.let {
            rewardNum = it.getInt("keyRewardNum")
        }
        val rewardText = rootView.findViewById<TextView>(R.id.reward_text)
        val goWatchBtn = rootView.findViewById<TextView>(R.id.go_watch_view)
        val cancelBtn = rootView.findViewById<TextView>(R.id.cancel_btn)
        rewardText.text = "+${rewardNum}"
        goWatchBtn.setOnClickListener {
            // The activity is captured once, so the ad, the follow-up dialog and the toasts all
            // use it. A tap after detach does nothing.
            val activity = activity ?: return@setOnClickListener
            // Exceptions from the ad or the claim call go to ExceptionHandler, which only shows a
            // toast, so the dismiss at the end is skipped and the dialog stays open.
            lifecycleScope.launch(
                ExceptionHandler(
                    CoroutineExceptionHandler.Key, activity
                )
            ) {
                val rewardParams = RewardAdController.showRewardAdOf(activity)
                // When the ad did not succeed, no claim is made; the code only refreshes user info
                // and closes.
                if (!rewardParams.isSuccess) {
                    UserInfoHelper.refreshUserInfo()
                    dismissAllowingStateLoss()
                    return@launch
                }
                val repo = ServiceFactory.create(ApiReward::class.java)
                // The claim sends the fixed code 5 together with the params returned by the ad.
                val response = repo.claimReward(5, rewardParams.params)
                val result = response.data
                if (result != null && response.code == 0) {
                    // A local copy shadows the field, so the field keeps the base value. For
                    // example, base 20 plus amount 30 shows "+50". A null amount adds 0, and if
                    // the conversion throws, runCatching keeps the base.
                    var rewardNum = this@SignInDialog.rewardNum
                    runCatching {
                        val extra = result.amount?.toInt() ?: 0
                        rewardNum += extra
                    }
                    // The plain show is used, so ads are enabled. A null or blank zgCoupons hides
                    // the extra row in that dialog.
                    RewardCoinDialog.Launcher.show(
                        activity,
                        rewardNum.toString(),
                        result.zgCoupons
                    ) {
                        UserInfoHelper.refreshUserInfo()
                    }
                } else {
                    UserInfoHelper.refreshUserInfo()
                    // The server's msg is shown when data is missing or code is not 0.
                    ToastUtils.showToast(activity, response.msg)
                }
                // Reached from both branches, so a success dialog is committed before this one
                // closes.
                dismissAllowingStateLoss()
            }
        }
        cancelBtn.setOnClickListener {
            // Closes first, then refreshes user info, the same as the other exit paths.
            dismissAllowingStateLoss()
            UserInfoHelper.refreshUserInfo()
        }
    }

    /**
     * Same tag-replacement logic as in RewardCoinDialog: an earlier SignInDialog is removed in the
     * same transaction.
     */
    private fun showDialog(activity: FragmentManager) {
        val tr: FragmentTransaction = activity.beginTransaction()
        val prevFragment =
            activity.findFragmentByTag(SignInDialog::class.java.canonicalName)
        if (prevFragment != null) {
            tr.remove(prevFragment)
        }
        if (this.isAdded) {
            tr.show(this)
        } else {
            tr.add(this, SignInDialog::class.java.canonicalName)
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
        // Inflation and initViews run only once per instance.
        if (!::rootView.isInitialized) {
            rootView = inflater.inflate(R.layout.dialog_sign_in, container, false)
            initViews()
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        val dm = resources.displayMetrics
        dialog?.window?.let { window ->
            window.attributes = window.attributes.also {
                // For example, a 1080 px wide screen gives a window width of 864 px.
                it.width = (dm.widthPixels * 0.8f).toInt() // 设置宽度
                it.gravity = Gravity.CENTER
            }
        }
        dialog?.setCanceledOnTouchOutside(false)
    }

    /**
     * Bound to the activity captured at tap time, not to this fragment, so it can still show a
     * toast after the dialog is gone.
     */
    private class ExceptionHandler(
        key: CoroutineExceptionHandler.Key, val activity: FragmentActivity
    ) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

        override fun handleException(
            context: CoroutineContext, exception: Throwable
        ) { // 处理异常的逻辑
            // Skips the toast when ActivityUtils.isInvalid reports the activity as invalid.
            if (ActivityUtils.isInvalid(activity)) return
            ToastUtils.showToast(activity, exception.message + "")
        }
    }

}
