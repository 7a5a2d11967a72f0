/*
 * Runs a promotion task in a dialog the user can only leave through its close view. First the user
 * claims the task: the code checks usage-access permission, fetches a target app and ad through
 * NsPromotionManager and waits for the ad. Then, once that app is installed, the user opens it and
 * uses it long enough to earn a reward. Each resume re-reads install state and the last ten
 * minutes of foreground usage, redraws the two step rows and the action button through
 * refreshState, and may claim automatically. Progress is reported by showStep under one per-dialog
 * id, and callback gets false on close or when no task is found.
 */
package com.pelrizo.happlaylet.task

import android.graphics.Color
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
import com.pelrizo.happlaylet.CustomApplication
import com.pelrizo.happlaylet.drama.ApiReward
import com.pelrizo.happlaylet.model.CcInfo
import com.pelrizo.happlaylet.utils.AppListUploader
import com.pelrizo.happlaylet.utils.NsPromotionManager
import com.pelrizo.happlaylet.utils.ToastUtils
import com.pelrizo.happlaylet.widget.dialog.CommonDialog
import com.pelrizo.happlaylet.widget.dialog.RewardCoinDialog
import com.pelrizo.support.data.ServiceFactory
import com.pelrizo.support.utils.utils.DisplayUtils
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * 推广任务弹窗：看广告获取目标应用，使用达到时长后领取奖励
 * The defaults give the no-argument constructor that the system uses to restore the dialog.
 */
class TaskNsDialog(
    private val info: TaskInfo = TaskInfo(null, null, null, null, null, null), val callback: (Boolean) -> Unit = {}
) : DialogFragment() {

    // These lateinit views are assigned only in bindViews, run from onViewCreated; refreshState
    // writes to them, so it must not run before that.
    private lateinit var closeView: View
    private lateinit var attLayout: View
    private lateinit var withDrawView: TextView
    private lateinit var textTitle: TextView
    private lateinit var textStep1: TextView
    private lateinit var textStep1Status: TextView
    private lateinit var textStep2: TextView
    private lateinit var textStep2Status: TextView
    private lateinit var textAttention: TextView
    private lateinit var textTip: TextView
    private lateinit var textCashNum: TextView
    // appInfo and adSource stay null until onClaimClick gets a task, so earlier step reports and
    // claims send null url, slot and report, and packageName reads as empty.
    private var appInfo: CcInfo? = null
    private var adSource: com.pelrizo.support.ad.base.AdInfo? = null
    // A blank packageName sends refreshState to the not-installed branch and makes onPause skip
    // recording.
    private val packageName: String get() = appInfo?.packageName ?: ""
    // -1 means no leave time recorded; onResume only deducts when this is positive.
    private var pauseTime: Long = -1L
    private var launchedApp = false
    // A random UUID with dashes stripped (32 hex characters), made once per instance and sent as
    // oaid with every step report and claim.
    private val uuid = UUID.randomUUID().toString().replace("-", "")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.activity_task_ns, container, false)

    // Fallback countdown used when usage data comes back negative; it starts at expDuring() and
    // onResume lowers it by whole seconds spent away after the app was launched.
    private var remainingSeconds = NsPromotionManager.expDuring()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.custom_dialog_style)
    }

    override fun onStart() {
        super.onStart()
        dialog?.let { dialog ->
            val dm = resources.displayMetrics
            dialog.window?.let { win ->
                win.attributes = win.attributes.apply {
                    width = dm.widthPixels
                    gravity = Gravity.CENTER
                }
            }
        }
        // The dialog's cancel flags, the isCancelable override and setCancelable in bindViews
        // together leave the close view as the only way out.
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun isCancelable(): Boolean {
        return false
    }

    // Guards showStep(4) so it is reported once per installed stretch; refreshState resets it when
    // the app is missing, so a reinstall reports it again.
    private var stepTwoDone = false
    override fun onPause() {
        super.onPause()
        // Leave time is recorded only while the target app is installed, so deductions only count
        // absences after it exists.
        if (packageName.isNotBlank() && AppListUploader.isAppInstalled(CustomApplication.getApplication(), packageName)) {
            pauseTime = System.currentTimeMillis()
        }
    }

    override fun onResume() {
        super.onResume()
        // 打开过目标应用时，扣除离开期间的秒数
        if (pauseTime > 0 && launchedApp) {
            // Integer division truncates, e.g. leaving for 45800 ms deducts 45, taking a countdown
            // of 60 down to 15.
            remainingSeconds -= ((System.currentTimeMillis() - pauseTime) / 1000).toInt()
        }
        // The query window is the last 10 * 60 * 1000 = 600000 ms ending now.
        val usage = NsPromotionManager.usageTimeInForeground(
            context = CustomApplication.getApplication(), packageName = packageName, beginTime = System.currentTimeMillis() - 10 * 60 * 1000, endTime = System.currentTimeMillis()
        )
        refreshState()
        // Auto-claims as soon as measured usage reaches the required duration, without a button
        // tap.
        if (usage >= NsPromotionManager.expDuring()) {
            claimReward()
        } else if (usage <= 0 && remainingSeconds <= 0) {
            claimReward()
        }
    }

    // Picks one of three screens: not installed (step 1 active, button claims), installed without
    // usage data (countdown from remainingSeconds), or installed with usage data (handed to
    // updateCountdown).
    private fun refreshState() {
        if (packageName.isNotBlank() && AppListUploader.isAppInstalled(CustomApplication.getApplication(), packageName)) {
            if (!stepTwoDone) {
                stepTwoDone = true
                showStep(4)
            }
            val usage = NsPromotionManager.usageTimeInForeground(
                context = CustomApplication.getApplication(), packageName = packageName, beginTime = System.currentTimeMillis() - 10 * 60 * 1000, endTime = System.currentTimeMillis()
            )
            // A negative usage is read as no usage data, so the local countdown stands in for it.
            if (usage < 0) {
                if (remainingSeconds > 0) {
                    withDrawView.text = ""
                    withDrawView.setOnClickListener { onOpenAppClick(it) }
                    setStepStyle(textStep1, textStep1Status, 3)
                    setStepStyle(textStep2, textStep2Status, 1, "$remainingSeconds")
                } else {
                    withDrawView.text = ""
                    withDrawView.setOnClickListener { onRetryClick(it) }
                    setStepStyle(textStep1, textStep1Status, 3)
                    setStepStyle(textStep2, textStep2Status, 3, "已完成，请领取奖励")
                }
            } else {
                updateCountdown(usage)
            }
        } else {
            stepTwoDone = false
            withDrawView.text = ""
            withDrawView.setOnClickListener { onClaimClick(it) }
            setStepStyle(textStep1, textStep1Status, 1)
            setStepStyle(textStep2, textStep2Status, 2)
        }
    }

    private fun onClaimClick(it: View) {
        // Step 2 is reported before the permission check, so it is sent even when the flow stops
        // at the permission prompt.
        showStep(2)
        val activity = this.activity ?: return
        lifecycleScope.launch {
            // Without usage access the user only gets a prompt that opens settings; the coroutine
            // returns, so claim must be tapped again after granting.
            if (!NsPromotionManager.hasUsageAccess(it.context)) {
                CommonDialog.CommonDialogBuilder().apply {
                    setTitleText("开启系统进程权限")
                    setContentText("请打开查看使用情况权限，允许获取下载应用的使用情况。")
                    setPositiveText("")
                    setPositiveCallback {
                        NsPromotionManager.openUsageAccessSettings(requireActivity())
                    }
                    setShowNegativeButton(false)
                    show(childFragmentManager)
                }
                return@launch
            }

            val cc = NsPromotionManager.queryCcTranAuto(type = 1)
            // No task available: the dialog reports failure to its caller and closes.
            if (cc == null) {
                callback(false)
                dismissAllowingStateLoss()
            } else {
                // appInfo is set before awaiting the ad, so a resume during the ad already sees
                // the package name.
                appInfo = cc.ccInfo
                adSource = cc.rewardWrapperModel.wrapper.adInfo
                // Suspends until the ad flow returns; step 3 is reported only afterwards.
                NsPromotionManager.awaitAppointAd(activity, cc.rewardWrapperModel)
                showStep(3)
            }
        }
    }

    private fun onOpenAppClick(it: View) {
        // Setting launchedApp lets onResume deduct time away; if the package has no launch intent
        // nothing opens but step 5 is still reported.
        launchedApp = true
        val intent = it.context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) it.context.startActivity(intent)
        showStep(5)
    }

    private fun onRetryClick(it: View) {
        claimReward()
    }

    // Style 1 marks the active step with a drawable background, 2 greys out a pending step, 3
    // marks a done step; other values change nothing. Text is replaced only when given.
    private fun setStepStyle(view: TextView, viewStatus: TextView, style: Int, text: String? = null) {
        if (style == 1) {
            view.setTextColor(Color.parseColor("#FFFFFFFF"))
            view.background = resources.getDrawable(R.drawable.img_pn_chat, null)
            view.setPadding(DisplayUtils.dp(view.context, 15), 0, DisplayUtils.dp(view.context, 15), 0)
            text?.let { view.text = it }
            viewStatus.text = ""
            viewStatus.setTextColor(Color.parseColor("#FFFF4D4F"))
        } else if (style == 2) {
            view.setTextColor(Color.parseColor("#FF9E9E9E"))
            view.background = null
            view.setPadding(DisplayUtils.dp(view.context, 15), 0, DisplayUtils.dp(view.context, 15), 0)
            text?.let { view.text = it }
            viewStatus.text = ""
            viewStatus.setTextColor(Color.parseColor("#FF9E9E9E"))
        } else if (style == 3) {
            view.setTextColor(Color.parseColor("#FF212121"))
            view.background = null
            view.setPadding(DisplayUtils.dp(view.context, 15), 0, DisplayUtils.dp(view.context, 15), 0)
            text?.let { view.text = it }
            viewStatus.text = ""
            viewStatus.setTextColor(Color.parseColor("#FF43A047"))
        }
    }

    private fun onCloseClick(it: View) {
        // The dialog is dismissed before the caller hears false.
        dismissAllowingStateLoss()
        callback(false)
    }

    // With measured usage, the remaining amount shown is expDuring() - usage, e.g. 120 and 45
    // gives "75"; at or above expDuring() the button switches to claiming.
    private fun updateCountdown(usage: Long) {
        if (usage < NsPromotionManager.expDuring()) {
            withDrawView.text = ""
            withDrawView.setOnClickListener { onLaunchAppClick(it) }
            setStepStyle(textStep1, textStep1Status, 3)
            setStepStyle(textStep2, textStep2Status, 1, "${NsPromotionManager.expDuring() - usage}")
        } else {
            withDrawView.text = ""
            withDrawView.setOnClickListener { onRetryClaimClick(it) }
            setStepStyle(textStep1, textStep1Status, 3)
            setStepStyle(textStep2, textStep2Status, 3, "已完成，请领取奖励")
        }
    }

    private fun onLaunchAppClick(it: View) {
        // Same as onOpenAppClick: marks the app as launched so later time away counts, then
        // reports step 5.
        launchedApp = true
        val intent = it.context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) it.context.startActivity(intent)
        showStep(5)
    }

    private fun onRetryClaimClick(it: View) {
        claimReward()
    }

    // Posts the claim with the same id and task data as the step reports. Code 0 shows the coin
    // dialog (coupons default "0") and closes this one; callback(true) fires only through that
    // dialog's callback. Any other code toasts the server message, and thrown errors are caught by
    // runCatching and toasted.
    private fun claimReward() {
        lifecycleScope.launch {
            runCatching {
                val request = ServiceFactory.create(ApiReward::class.java)
                val response = request.claimReward(
                    oaid = uuid,
                    actUrl = appInfo?.actUrl,
                    adSlot = adSource?.adSlot,
                    pkgName = packageName,
                    type = 1,
                    channel = NsPromotionManager.channel,
                    report = adSource?.or
                )
                if (response.code == 0) {
                    RewardCoinDialog.Launcher.show(requireActivity(), response.data.coupons ?: "0", null, callback = { callback(true) })
                    dismissAllowingStateLoss()
                } else {
                    activity?.let { ToastUtils.showToast(it, response.msg) }
                }
            }.onFailure {
                activity?.let { ToastUtils.showToast(it, "") }
            }
        }
    }

    private fun showStep(step: Int) {
        // Launched on the host activity's scope, so a report still completes after this dialog is
        // dismissed; request errors are dropped by runCatching.
        requireActivity().lifecycleScope.launch {
            runCatching {
                val request = ServiceFactory.create(ApiReward::class.java)
                request.reportStep(
                    step = step,
                    oaid = uuid,
                    actUrl = appInfo?.actUrl,
                    adSlot = adSource?.adSlot,
                    pkgName = packageName,
                    type = 1,
                    channel = NsPromotionManager.channel,
                    report = adSource?.or
                )
            }
        }
    }

    // Fills the static texts from info, with null fields shown as empty or "0"; the attention
    // block is hidden when blank and otherwise rendered as legacy-mode HTML.
    fun bindViews(view: View) {
        closeView = view.findViewById(R.id.ns_close)
        closeView.setOnClickListener(this::onCloseClick)
        setCancelable(false)
        attLayout = view.findViewById(R.id.tip)
        withDrawView = view.findViewById(R.id.withdraw)
        textTitle = view.findViewById(R.id.text_title)
        textStep1 = view.findViewById(R.id.text_step1)
        textStep1Status = view.findViewById(R.id.text_step1_status)
        textStep2 = view.findViewById(R.id.text_step2)
        textStep2Status = view.findViewById(R.id.text_step2_status)
        textAttention = view.findViewById(R.id.text_attention)
        textTip = view.findViewById(R.id.text_tip)
        textCashNum = view.findViewById(R.id.text_num)
        textCashNum.text = info.cashNum?.toString() ?: "0"
        textTitle.text = info.title ?: ""
        textStep1.text = info.step1Text ?: ""
        textStep2.text = info.step2Text ?: ""
        attLayout.visibility = if (info.attention.isNullOrBlank()) View.GONE else View.VISIBLE
        textAttention.text = HtmlCompat.fromHtml(info.attention ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        textTip.text = info.tip ?: ""
        // Sets the initial step styles and button action before the first resume.
        refreshState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        // Step 1 is reported only after the views are bound.
        showStep(1)
    }

    // Removes any fragment already under this class's tag, then adds this one (or shows it if
    // already added) and commits even after state is saved.
    fun show(manager: FragmentManager) {
        val ft = manager.beginTransaction()
        val prev = manager.findFragmentByTag(TaskNsDialog::class.java.canonicalName)
        if (prev != null) {
            ft.remove(prev)
        }
        if (isAdded) {
            ft.show(this)
        } else {
            ft.add(this, TaskNsDialog::class.java.canonicalName)
        }
        ft.commitAllowingStateLoss()
    }

    companion object {
        fun show(info: TaskInfo, activity: FragmentActivity, endCallback: (Boolean) -> Unit) {
            // Each call builds a new dialog; the show above replaces any earlier one still in the
            // manager.
            TaskNsDialog(info) { endCallback(it) }.show(activity.supportFragmentManager)
        }
    }
}
