/*
 * Builds a rewards tab with a task list, a row of daily sign-in cells and an order card, each
 * filled from ApiWzr calls run in lifecycleScope coroutines. The task and sign-in data load when
 * the view is created and again on every resume. The order card loads only when the remote switch
 * allows it. Claiming a reward forces a user-info refresh, and the update listener registered with
 * UserInfoHelper then rebinds the promo task view and the red coupon text. The fields _binding,
 * signedIn and loading are the state shared across these calls.
 */
package com.pelrizo.happlaylet.activity.main.fragment.act

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.databinding.FragmentActBinding
import com.pelrizo.happlaylet.drama.ApiWzr
import com.pelrizo.happlaylet.model.UserInfo
import com.pelrizo.happlaylet.settings.RemoteConfig
import com.pelrizo.happlaylet.ui.withdraw.WithdrawActivity
import com.pelrizo.happlaylet.utils.ToastUtils
import com.pelrizo.happlaylet.utils.UpdateListener
import com.pelrizo.happlaylet.utils.UserInfoHelper
import com.pelrizo.happlaylet.utils.Utils
import com.pelrizo.happlaylet.widget.SignView
import com.pelrizo.happlaylet.widget.TaskItemView
import com.pelrizo.happlaylet.widget.dialog.ActIncentiveDialog
import com.pelrizo.happlaylet.widget.dialog.SignInDialog
import com.pelrizo.support.data.ServiceFactory
import com.pelrizo.support.utils.utils.ActivityUtils
import com.pelrizo.support.utils.utils.DisplayUtils
import com.pelrizo.support.utils.utils.StatusBarUtil
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class ActFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; the binding getter throws if it is read
     * while this is null.
     */
    private var _binding: FragmentActBinding? = null
    private val binding get() = _binding!!
    /**
     * Starts true, so showSignInReward does nothing until a loaded sign-in list reports isSignIn
     * other than 1.
     */
    private var signedIn = true
    /**
     * Guards claimOrderReward against a second claim while one is running; it is reset on both
     * success and failure.
     */
    private var loading = false
    /**
     * Holds the exact listener instance so that onDestroyView can unregister it.
     */
    private var userUpdate: UpdateListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentActBinding.inflate(inflater, container, false)

        initViews()

        loadTasksAndSignIn()

        // A new listener is registered for each view creation and removed in onDestroyView, so
        // they are paired per view lifetime.
        UserInfoHelper.addUpdateListener(object : UpdateListener {
            override fun update(userInfo: UserInfo) {
                // After onDestroyView the tab has no views to update.
                if (ActivityUtils.isInvalid(activity) || _binding == null) {
                    return
                }

                binding.promNsTaskView.bind(requireActivity())

                //显示红包
                showRedCoupons(userInfo)
            }
        }.also { userUpdate = it })

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters before the binding is cleared.
        userUpdate?.let { UserInfoHelper.removeUpdateListener(it) }
        _binding = null
    }

    override fun onResume() {
        super.onResume()

        // The launch is not awaited, so showSignInReward below reads signedIn as set by an earlier
        // load, not by this one.
        loadTasksAndSignIn()

        UserInfoHelper.fetchUserInfo { }

        showSignInReward()

        binding.promNsTaskView.bind(requireActivity())
    }


    private fun initViews() {
        StatusBarUtil.applyStatusBarPadding(requireActivity(), binding.statusBarView)

        binding.withdrawButton.setOnClickListener { v ->
            WithdrawActivity.WithdrawLauncher.start(v.context)
        }

        //领取奖励后强制刷新用户信息
        binding.promNsTaskView.receiveCallback = {
            UserInfoHelper.setForceRefresh(true)
            UserInfoHelper.fetchUserInfo { }
        }
    }

    /**
     * 刷新任务和签到列表
     */
    private fun loadTasksAndSignIn() {
        // Tasks and sign-in load in one coroutine, and the order card loads in a separate one
        // started below, so a failure in one does not stop the other. The handler turns any failed
        // call into a toast.
        lifecycleScope.launch(CoroutineExceptionHandler { _, _ ->
            ToastUtils.showToast(activity, "")
        }) {
            val apiService = ServiceFactory.create(ApiWzr::class.java)
            val taskListResult = apiService.getTaskList()
            // 获取任务列表中最后一个 task 对象
            val lastTask = taskListResult.data.taskList?.lastOrNull()
            //任务列表
            if (!taskListResult.data.taskList.isNullOrEmpty()) {
                // The container is cleared only when the new list is non-empty; a null or empty
                // list leaves the previously shown items in place.
                binding.taskContainer.removeAllViews()
            }
            taskListResult.data.taskList?.forEach { task ->
                val item = TaskItemView(requireActivity(), canRefresh = {
                    UserInfoHelper.setForceRefresh(true)
                    UserInfoHelper.fetchUserInfo { }

                    loadTasksAndSignIn()
                })
                // 标记当前 task 是否为 lastTask
                item.bind(requireActivity(), task, task == lastTask)
                // Each item's canRefresh callback forces a user-info fetch and reruns this whole
                // load.
                binding.taskContainer.addView(item)
            }

            //签到信息
            val signInfoResult = ServiceFactory.create(ApiWzr::class.java).getSignInfo()
            val signInfoResultData = signInfoResult.data
            // The sign container is shown and signedIn is updated only when the list is non-empty;
            // isSignIn == 1 means the user has already signed in.
            if (!signInfoResultData.list.isNullOrEmpty()) {
                binding.signContainer.visibility = View.VISIBLE
                signedIn = signInfoResultData.isSignIn == 1
            }

            val signTitle = signInfoResultData.title
            binding.signTitleView.visibility = if (!signTitle.isNullOrBlank()) View.VISIBLE else View.GONE
            // A null title is rendered as empty HTML.
            binding.signTitleView.text = HtmlCompat.fromHtml(signTitle ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
            if (!signInfoResultData.list.isNullOrEmpty()) {
                binding.signListContainer.removeAllViews()
            }
            signInfoResultData.list?.forEach { signInfo ->
                val signView = SignView(requireActivity())
                val screenWidth = requireActivity().resources.displayMetrics.widthPixels
                // Seven cells share the screen width minus 72dp. For example, 1080px at density 3
                // gives (1080 − 216) / 7 = 123px per cell after integer division.
                val itemWidth = (screenWidth - DisplayUtils.dpToPx(requireActivity(), 72)) / 7
                val layoutParams = LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    leftMargin = DisplayUtils.dpToPx(requireActivity(), 4)
                }
                signView.layoutParams = layoutParams
                signView.setLayoutWithContent(signInfo)
                binding.signListContainer.addView(signView)
            }
        }

        lifecycleScope.launch(CoroutineExceptionHandler { _, _ ->
            ToastUtils.showToast(activity, "")
        }) {
            val actincentive_switch = RemoteConfig.getString("actincentive_switch")

            // A missing value counts as "1", so the card is shown by default; any other value
            // hides it.
            if ("1" == (actincentive_switch ?: "1")) {
                loadOrderCard()
            } else {
                binding.itemZgorderContainer.visibility = View.GONE
            }
        }
    }

    private suspend fun loadOrderCard() {
        val apiService = ServiceFactory.create(ApiWzr::class.java)
        val result = apiService.getOrderCard()
        // The card is visible only if the returned map has at least one entry; its title, desc and
        // rewardTxt keys fill the views below.
        binding.itemZgorderContainer.visibility = if (!result.data.isNullOrEmpty()) View.VISIBLE else View.GONE

        //标题
        binding.itemZgorderTitle.text = result.data["title"]

        //描述信息
        fun getCoinDrawable(s: String): Drawable? {
            // Every img tag in the description, whatever its source, gets the coin drawable scaled
            // to 1/1.55 of its intrinsic size; a 62×62 drawable becomes 40×40 after truncation.
            val drawable = ResourcesCompat.getDrawable(resources, R.drawable.a_coin, requireContext().theme)

            // 设置 Drawable 的大小
            drawable?.setBounds(
                0, 0,
                (drawable.intrinsicWidth / 1.55).toInt(),
                (drawable.intrinsicHeight / 1.55).toInt()
            )
            return drawable
        }

        val desc = result.data["desc"]
        binding.itemZgorderDesc.text = HtmlCompat.fromHtml(desc?:"", HtmlCompat.FROM_HTML_MODE_LEGACY, { s -> getCoinDrawable(s) }, null)

        //奖励描述
        val rewardTxt = result.data["rewardTxt"]
        binding.itemZgorderReward.text = rewardTxt
        // hasReward is captured by the click listener below; each reload of the card installs a
        // fresh listener with the new value.
        val hasReward = !rewardTxt.isNullOrBlank()
        binding.itemZgorderAwardContainer.visibility = if (hasReward) View.VISIBLE else View.GONE
        binding.itemZgorderDot.visibility = if (hasReward) View.VISIBLE else View.GONE

        //领奖
        binding.itemZgorderContainer.setOnClickListener { ctx ->
            if (hasReward) {
                // The dot is hidden at once, before the claim request finishes.
                binding.itemZgorderDot.visibility = View.GONE
                claimOrderReward()
            } else {
                ActIncentiveDialog.Factory.create(ctx.context)
            }
        }
    }

    private fun claimOrderReward() {
        if (loading) {
            return
        }

        // Captured here so that the failure handler can still show its toast.
        val activity = activity ?: return //防空

        loading = true
        // Resetting loading on failure allows a retry.
        lifecycleScope.launch(CoroutineExceptionHandler { _, exception ->
            ToastUtils.showToast(activity, exception.message + "")
            loading = false
        }) {
            ServiceFactory.create(ApiWzr::class.java).receiveOrderReward()
            loading = false

            // Reloads the card so the reward text, dot and click behaviour reflect the claimed
            // state.
            loadOrderCard()

            UserInfoHelper.setForceRefresh(true)
            UserInfoHelper.fetchUserInfo { }
        }
    }

    private fun showSignInReward() {
        if (signedIn) {
            return
        }

        val activity = activity ?: return //防空

        //签到任务
        lifecycleScope.launch(CoroutineExceptionHandler { _, _ -> }) {
            val apiService = ServiceFactory.create(ApiWzr::class.java)
            val rewardResult = apiService.getSignReward()

            // Missing data ends the coroutine silently, and a non-zero code skips both the refresh
            // and the dialog.
            val data = rewardResult.data ?: return@launch //防空
            if (rewardResult.code == 0) {
                //刷新列表
                loadTasksAndSignIn()
                // Marks the user as signed in so that later resumes do not request the reward
                // again.
                signedIn = true

                // 显示奖励对话框
                if (data.awardType != null && data.awardType == 1) {
                    // The dialog is shown only for awardType 1; a null awardNum is passed as 0.
                    SignInDialog.Launcher.show(activity, data.awardNum?.toInt() ?: 0)
                }
            }
        }
    }

    private fun showRedCoupons(userInfo: UserInfo) {
        // Skipped when redCoupons is null; otherwise the text is the raw value followed by the
        // formatMoney output.
        userInfo.redCoupons?.let {
            binding.redCouponsText.text = "$it" + Utils.formatMoney(it)
        }
    }

}
