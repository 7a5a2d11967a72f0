/*
 * Shows a full-width dialog that cannot be cancelled and that offers a target reward when one
 * exists, or otherwise only an acknowledge button. Factory.create checks that the context is a
 * FragmentActivity, builds the fragment and commits it through showDialog, which first removes any
 * fragment registered under this class's canonical name. Tapping ok in reward mode runs
 * claimReward, which shows the reward through RewardWrapperLookup, posts the returned params to
 * ApiReward and, on success, opens RewardCoinDialog, whose callback refreshes user info.
 */
package com.pelrizo.happlaylet.widget.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.drama.ApiReward
import com.pelrizo.happlaylet.settings.RemoteConfig
import com.pelrizo.happlaylet.task.RewardWrapperLookup
import com.pelrizo.happlaylet.utils.ToastUtils
import com.pelrizo.happlaylet.utils.UserInfoHelper
import com.pelrizo.support.data.ServiceFactory
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class ActIncentiveDialog : DialogFragment() {

    /**
     * Kept across onCreateView calls, so inflation, view binding and listener setup happen once
     * per fragment instance.
     */
    private lateinit var rootView: View
    private lateinit var okButton: View
    private lateinit var okButtonText: TextView
    private lateinit var closeButton: View
    private lateinit var playIcon: View
    private lateinit var rewardText: TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.custom_dialog_style)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // If the view is created again, the same cached rootView is returned, and its existing
        // listeners and texts are kept.
        if (!this::rootView.isInitialized) {
            rootView = inflater.inflate(R.layout.dialog_actincentive_guide, container, false)
            bindViews()
            setupViews()
            // 取消点击外部dialog消失
            isCancelable = false
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // 设置dialog的宽为屏幕的宽
        val dm = resources.displayMetrics
        // Attributes are changed and then assigned back, because assigning them is what applies
        // the full screen width and centring to the window.
        dialog?.window?.apply {
            val params = attributes
            params.width = dm.widthPixels
            params.gravity = Gravity.CENTER
            attributes = params
        }
        // This blocks outside taps on the Dialog object itself, in addition to the isCancelable
        // flag set in onCreateView.
        dialog?.setCanceledOnTouchOutside(false)
    }

    private fun bindViews() {
        okButton = rootView.findViewById(R.id.ok_btn)
        okButtonText = okButton.findViewById(R.id.ok_btn_text)
        closeButton = rootView.findViewById(R.id.close_view)
        playIcon = rootView.findViewById(R.id.play_icon)
        rewardText = rootView.findViewById(R.id.reward_text)
    }

    private fun setupViews() {
        // This choice is made once, when the view is created. With a target reward, ok claims it
        // and close dismisses. Without one, close is hidden with no listener, and ok only
        // dismisses.
        val isTargetTaskExists = RewardWrapperLookup.hasTargetReward()
        okButtonText.text = ""
        if (isTargetTaskExists) {
            playIcon.visibility = View.VISIBLE
            closeButton.visibility = View.VISIBLE
            okButton.setOnClickListener(this::onOkClick)
            closeButton.setOnClickListener(this::onCancelClick)
        } else {
            playIcon.visibility = View.GONE
            closeButton.visibility = View.GONE
            okButton.setOnClickListener(this::onOkDismissClick)
        }
        // The remote config text is parsed as HTML in legacy mode. A null value is treated as no
        // content.
        val rewardTextContent = RemoteConfig.getString("actual_time_order_sub_content")
        rewardText.text = HtmlCompat.fromHtml(rewardTextContent ?: "", 0)
    }

    private fun onOkClick(v: View) {
        claimReward()
    }

    private fun onCancelClick(v: View) {
        dismissAllowingStateLoss()
    }

    private fun onOkDismissClick(v: View) {
        dismissAllowingStateLoss()
    }

    /**
     * Removal of the previous tagged fragment and adding or showing this one share one
     * transaction. commitAllowingStateLoss lets this run even after the activity state is saved.
     */
    private fun showDialog(manager: FragmentManager) {
        val ft = manager.beginTransaction()
        val prev = manager.findFragmentByTag(ActIncentiveDialog::class.java.canonicalName)
        if (prev != null) {
            ft.remove(prev)
        }
        if (isAdded) {
            ft.show(this)
        } else {
            ft.add(this, ActIncentiveDialog::class.java.canonicalName)
        }
        ft.commitAllowingStateLoss()
    }

    private fun claimReward() {
        // Returns without doing anything if the fragment is no longer attached to an activity.
        val activity = (this.activity ?: return)
        // Catches any exception thrown inside the coroutine, such as one from the network call,
        // and shows a toast instead. On that path no dismiss call runs.
        val exceptionHandler = CoroutineExceptionHandler { _, _ ->
            ToastUtils.showToast(activity, "")
        }
        // lifecycleScope cancels this work when the fragment is destroyed.
        lifecycleScope.launch(exceptionHandler) {
            val rewardWrapper = RewardWrapperLookup.showTargetReward(activity)
            // If showing the reward fails, its message is shown and the dialog closes without
            // contacting the server.
            if (!rewardWrapper.isSuccess) {
                ToastUtils.showToast(activity, rewardWrapper.msg)
                dismissAllowingStateLoss()
                return@launch
            }
            val service = ServiceFactory.create(ApiReward::class.java)
            val resp = service.claimReward(7, rewardWrapper.params)
            val data = resp.data
            // Success needs both non-null data and code 0. Anything else shows the server message.
            if (data == null || resp.code != 0) {
                ToastUtils.showToast(activity, resp.msg)
            } else {
                // A null amount becomes an empty string. The callback forces user info to be
                // fetched again.
                RewardCoinDialog.Launcher.show(activity, data.amount.orEmpty(), data.zgCoupons) {
                    UserInfoHelper.setForceRefresh(true)
                    UserInfoHelper.fetchUserInfo { }
                }
            }
            // Runs after both a successful and a rejected server response.
            dismissAllowingStateLoss()
        }
    }

    companion object Factory {

        fun create(context: Context): ActIncentiveDialog {
            // Only a FragmentActivity supplies the supportFragmentManager used below. Any other
            // context throws.
            if (context !is FragmentActivity) {
                throw IllegalArgumentException("context 上下文需为FragmentActivity")
            }
            val dialog = ActIncentiveDialog().apply {
                arguments = Bundle()
            }
            show(dialog, context.supportFragmentManager)
            return dialog
        }

        // 静态方法
        fun show(dialog: ActIncentiveDialog, manager: FragmentManager) {
            dialog.showDialog(manager)
        }
    }
}
