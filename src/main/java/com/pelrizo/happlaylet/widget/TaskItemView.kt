/*
 * Renders one row of a task list and sets up its tap action from the task's task_id and status.
 * bind fills the title, description and optional reward label, then passes control to one bind
 * method per task_id from 1 to 6. Each of those methods styles the single action button and
 * replaces the row's click listener. Taps that claim a reward launch a coroutine on the activity's
 * lifecycleScope and call ApiReward; on success they open RewardCoinDialog with canRefresh as its
 * callback. The branches that run overwrite only part of the row's state, so bind first resets the
 * tip visibility and clickability.
 */
package com.pelrizo.happlaylet.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.drama.ApiReward
import com.pelrizo.happlaylet.event.NavigatePlayletEvent
import com.pelrizo.happlaylet.model.TaskInfo
import com.pelrizo.happlaylet.ui.invite.InviteActivity
import com.pelrizo.happlaylet.utils.CountDownTimerUtils
import com.pelrizo.happlaylet.utils.RewardAdController
import com.pelrizo.happlaylet.utils.ToastUtils
import com.pelrizo.happlaylet.widget.dialog.RewardCoinDialog
import com.pelrizo.happlaylet.widget.dialog.TreasureBoxDialog
import com.pelrizo.support.data.ServiceFactory
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * 任务项控件
 */
class TaskItemView(
    context: Context, attrs: AttributeSet? = null,
    val canRefresh: () -> Unit,
) : FrameLayout(context, attrs) {

    /**
     * The seven view references below are looked up once in init from the inflated layout and
     * reused by every bind call.
     */
    private val titleView: TextView
    private val adButton: TextView
    private val contentView: TextView
    private val rewardView: TextView
    private val divider: View
    private val itemView: View
    private val extraTipView: View

    init {
        // Passing this as the root attaches the layout to this FrameLayout, so the returned view
        // is this view itself and the lookups search its inflated children.
        val view = LayoutInflater.from(context).inflate(R.layout.widget_normal_act_item_view, this)
        titleView = view.findViewById(R.id.title)
        contentView = view.findViewById(R.id.content)
        adButton = view.findViewById(R.id.btn_ad_task)
        rewardView = view.findViewById(R.id.extra_reward)
        divider = view.findViewById(R.id.divider)
        itemView = view.findViewById(R.id.item_view)
        extraTipView = view.findViewById(R.id.extra_tip)
    }

    /**
     * lastItem hides the divider on the final row; activity supplies the lifecycleScope for claim
     * requests and the host for dialogs and navigation.
     */
    fun bind(activity: FragmentActivity, info: TaskInfo, lastItem: Boolean) {
        // The title shows progress, e.g. name Watch, userTimes 2 and times 5 give Watch(2/5); flag
        // 0 is legacy HTML parsing, so markup in the text is rendered rather than shown literally.
        titleView.text = HtmlCompat.fromHtml("${info.name}(${info.userTimes}/${info.times})", 0)
        contentView.text = HtmlCompat.fromHtml(info.desc ?: "", 0)
        // The tip is hidden first and shown only when reward.show_label is non-blank, so a row
        // rebound without a label does not keep a tip from an earlier bind.
        extraTipView.visibility = View.GONE
        info.reward?.let {
            it.show_label?.takeIf { it.isNotBlank() }?.let {
                extraTipView.visibility = View.VISIBLE
                rewardView.text = HtmlCompat.fromHtml(it, 0)
            }
        }
        divider.visibility = if (lastItem) GONE else VISIBLE
        // This resets clickability because several status branches set isClickable to false;
        // without it, a row once bound to a finished task would stay untappable after being bound
        // to another task.
        itemView.isClickable = true

        // A task_id outside 1 to 6 matches no branch, which leaves the button text, colours and
        // listener from any earlier bind.
        when (info.task_id) {
            1 -> {
                // Task 1 replaces the progress title with the bare name; a null name becomes an
                // empty title.
                titleView.text = HtmlCompat.fromHtml(info.name ?: "", 0)
                bindRewardTask(activity, info)
            }

            2 -> {
                bindAdTask(activity, info)
            }

            3 -> {
                bindPlayletTask(activity, info)
            }

            4 -> {
                bindShareTask(activity, info)
            }

            5 -> {
                bindCountdownTask(activity, info)
            }

            6 -> {
                bindInviteTask(activity, info)
            }
        }
    }

    /**
     * 绑定倒计时任务
     */
    private fun bindCountdownTask(activity: FragmentActivity, info: TaskInfo) {
        // Statuses 1 and 3 are handled the same way here: show the countdown while one runs,
        // otherwise let a tap open the treasure box. Status 2 claims the reward, and any other
        // status leaves the row as it was.
        when (info.status) {
            3 -> {
                adButton.setTextColor(Color.parseColor("#FFFFFFFF"))
                "".let {
                    // When isCounting reports true, the button shows formatRemaining's text and
                    // bindFinishText is attached to the button; otherwise the fixed label is
                    // shown.
                    if (CountDownTimerUtils.isCounting()) {
                        adButton.text = CountDownTimerUtils.formatRemaining()
                        CountDownTimerUtils.bindFinishText(adButton, "")
                    } else {
                        adButton.text = it
                    }
                }
                adButton.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.shape_act_task_corn_red, null
                )

                // While isCounting is true, a tap only calls bindFinishText again and does not
                // reopen the box.
                itemView.setOnClickListener {
                    if (CountDownTimerUtils.isCounting()) {
                        CountDownTimerUtils.bindFinishText(adButton, "")
                    } else {
                        // 打开宝箱弹窗
                        TreasureBoxDialog.show(context) {
                            // The timer starts before canRefresh, so if the refresh rebinds this
                            // row, isCounting already reports true and the rebind takes the
                            // counting branch.
                            CountDownTimerUtils.startCountDownTimer()
                            canRefresh()
                        }
                    }
                }
            }

            // Status 2 means the reward can be claimed: a tap sends claimTask for this task_id.
            2 -> {
                adButton.setTextColor(Color.parseColor("#FFFFFFFF"))
                adButton.text = ""
                adButton.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.shape_act_task_corn_red, null
                )
                itemView.setOnClickListener {
                    // lifecycleScope cancels the request if the activity is destroyed; the handler
                    // turns any exception thrown by the request, such as a network failure, into a
                    // toast instead of a crash.
                    activity.lifecycleScope.launch(CoroutineExceptionHandler { coroutineContext, throwable ->
                        ToastUtils.showToast(activity, "")
                    }) {
                        val response = ServiceFactory.create(ApiReward::class.java)
                            .claimTask(taskId = info.task_id)
                        // Success needs both non-null data and code 0; any other response shows
                        // the server's msg. A null coupons value is passed to the dialog as an
                        // empty string.
                        if (response.data != null && response.code == 0) {
                            RewardCoinDialog.show(
                                activity,
                                response.data.coupons ?: "",
                                extra = null,
                                callback = canRefresh,
                            )
                        } else {
                            ToastUtils.showToast(activity, response.msg)
                        }
                    }
                }
            }

            // Same handling as status 3: countdown text while counting, treasure box otherwise.
            1 -> {
                adButton.setTextColor(Color.parseColor("#FFFFFFFF"))
                "".let {
                    if (CountDownTimerUtils.isCounting()) {
                        adButton.text = CountDownTimerUtils.formatRemaining()
                        CountDownTimerUtils.bindFinishText(adButton, "")
                    } else {
                        adButton.text = it
                    }
                }
                adButton.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.shape_act_task_corn_red, null
                )

                itemView.setOnClickListener {
                    if (CountDownTimerUtils.isCounting()) {
                        CountDownTimerUtils.bindFinishText(adButton, "")
                    } else {
                        // 打开宝箱弹窗
                        TreasureBoxDialog.show(context) {
                            CountDownTimerUtils.startCountDownTimer()
                            canRefresh()
                        }
                    }
                }
            }
        }
    }

    /**
     * 绑定任务4：前往短剧页并领取奖励
     */
    private fun bindShareTask(activity: FragmentActivity, info: TaskInfo) {
        // Status 1 sends the user to the playlet screen to do the task, 2 claims the reward, and 3
        // shows a gray button that does not respond.
        when (info.status) {
            1 -> {
                adButton.setTextColor(Color.parseColor("#FFFFFFFF"))
                adButton.text = ""
                adButton.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.shape_act_task_corn_red, null
                )
                itemView.setOnClickListener {
                    // Navigation is left to whatever subscriber receives NavigatePlayletEvent on
                    // the default EventBus; this view holds no reference to the target screen.
                    EventBus.getDefault().post(NavigatePlayletEvent(R.id.navigation_playlet))
                }
            }

            2 -> {
                adButton.setTextColor(Color.parseColor("#FFFFFFFF"))
                adButton.text = ""
                adButton.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.shape_act_task_corn_red, null
                )
                // Same claim flow as the other status 2 branches: claimTask, then the coin dialog
                // or the server's msg.
                itemView.setOnClickListener {
                    activity.lifecycleScope.launch(CoroutineExceptionHandler { coroutineContext, throwable ->
                        ToastUtils.showToast(activity, "")
                    }) {
                        val response = ServiceFactory.create(ApiReward::class.java)
                            .claimTask(taskId = info.task_id)
                        if (response.data != null && response.code == 0) {
                            RewardCoinDialog.show(
                                activity,
                                response.data.coupons ?: "",
                                extra = null,
                                callback = canRefresh,
                            )
                        } else {
                            ToastUtils.showToast(activity, response.msg)
                        }
                    }
                }
            }

            3 -> {
                adButton.setTextColor(Color.parseColor("#FF9E9E9E"))
                adButton.text = ""
                adButton.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.shape_act_task_corn_gray, null
                )
                // Clearing isClickable stops taps from reaching a listener left by an earlier
                // bind; the next bind call sets it back to true.
                itemView.isClickable = false
            }
        }
    }

    /**
     * 绑定邀请活动
     */
    private fun bindInviteTask(activity: FragmentActivity, info: TaskInfo) {
        // Invite rows ignore status: the title drops the progress counts and every tap opens
        // InviteActivity.
        titleView.text = HtmlCompat.fromHtml("${info.name}", 0)
        titleView.text = HtmlCompat.fromHtml("${info.name}", 0)
        adButton.text = ""
        itemView.setOnClickListener {
            InviteActivity.start(activity)
        }
    }

    /**
     * 绑定广告任务
     */
    private fun bindAdTask(activity: FragmentActivity, info: TaskInfo) {
        when (info.status) {
            1 -> {
                // Status 1 uses the red outlined style, and a tap only reports how many ads
                // remain, without calling the server.
                adButton.setTextColor(Color.parseColor("#FFE53935"))
                adButton.text = ""
                adButton.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.shape_act_task_corn_red_stroke, null
                )
                itemView.setOnClickListener {
                    // The remaining count is times minus userTimes, e.g. times 5 and userTimes 2
                    // give 3.
                    Toast.makeText(
                        context,
                        "" + (info.times - info.userTimes) + "个广告可领奖",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            2 -> {
                adButton.setTextColor(Color.parseColor("#FFFFFFFF"))
                adButton.text = ""
                adButton.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.shape_act_task_corn_red, null
                )
                // Once enough ads are done the button turns solid red and a tap claims through
                // claimTask.
                itemView.setOnClickListener {
                    activity.lifecycleScope.launch(CoroutineExceptionHandler { coroutineContext, throwable ->
                        ToastUtils.showToast(activity, "")
                    }) {
                        val response = com.pelrizo.support.data.ServiceFactory.create(
                            ApiReward::class.java
                        )
                            .claimTask(taskId = info.task_id)
                        if (response.data != null && response.code == 0) {
                            RewardCoinDialog.show(
                                activity,
                                response.data.coupons ?: "",
                                extra = null,
                                callback = canRefresh,
                            )
                        } else {
                            ToastUtils.showToast(activity, response.msg)
                        }
                    }
                }
            }

            // Status 3 is finished: gray text and background, and the row no longer responds to
            // taps.
            3 -> {
                adButton.setTextColor(Color.parseColor("#FF9E9E9E"))
                adButton.text = ""
                adButton.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.shape_act_task_corn_gray, null
                )
                itemView.isClickable = false
            }
        }
    }

    /**
     * 绑定短剧任务
     */
    private fun bindPlayletTask(activity: FragmentActivity, info: TaskInfo) {
        // Same three-state scheme as the share task: 1 navigates to the playlet screen, 2 claims,
        // 3 is done.
        when (info.status) {
            1 -> {
                adButton.setTextColor(Color.parseColor("#FFFFFFFF"))
                adButton.text = ""
                adButton.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.shape_act_task_corn_red, null
                )
                itemView.setOnClickListener {
                    EventBus.getDefault().post(
                        NavigatePlayletEvent(
                            R.id.navigation_playlet
                        )
                    )
                }
            }

            2 -> {
                adButton.setTextColor(Color.parseColor("#FFFFFFFF"))
                adButton.text = ""
                adButton.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.shape_act_task_corn_red, null
                )
                itemView.setOnClickListener {
                    activity.lifecycleScope.launch(CoroutineExceptionHandler { coroutineContext, throwable ->
                        ToastUtils.showToast(activity, "")
                    }) {
                        val response = ServiceFactory.create(ApiReward::class.java)
                            .claimTask(
                                taskId = info.task_id
                            )
                        if (response.data != null && response.code == 0) {
                            RewardCoinDialog.show(
                                activity,
                                response.data.coupons ?: "",
                                extra = null,
                                callback = canRefresh,
                            )
                        } else {
                            ToastUtils.showToast(activity, response.msg)
                        }
                    }
                }
            }

            3 -> {
                adButton.setTextColor(Color.parseColor("#FF9E9E9E"))
                adButton.text = ""
                adButton.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.shape_act_task_corn_gray, null
                )
                itemView.isClickable = false
            }
        }
    }

    /**
     * 绑定激励广告
     */
    private fun bindRewardTask(activity: FragmentActivity, info: TaskInfo) {
        // Only status 1 can be acted on here; statuses 2 and 3 both show the gray button that does
        // not respond.
        when (info.status) {
            1 -> {
                adButton.setTextColor(Color.parseColor("#FFFFFFFF"))
                adButton.text = ""
                adButton.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.shape_act_task_corn_red, null
                )
                itemView.setOnClickListener {
                    // showRewardAdOf reports its outcome through ready; only when ready is true
                    // does the claim run, using the params passed to the callback, and otherwise
                    // msg is shown.
                    RewardAdController.showRewardAdOf(activity) { ready, msg, params ->
                        if (ready) {
                            activity.lifecycleScope.launch(CoroutineExceptionHandler { coroutineContext, throwable ->
                                ToastUtils.showToast(activity, "")
                            }) {
                                // Entries with null or blank values are dropped before sending,
                                // e.g. {a=x, b=null, c=" "} becomes {a=x}.
                                val map = params
                                    .mapNotNull { i -> i.value?.takeIf { it.isNotBlank() }?.let { i.key to it } }
                                    .toMap()
                                // claimAdTask differs from claimTask: it also sends pageName 1 and
                                // the filtered params along with the task id.
                                val response = ServiceFactory.create(ApiReward::class.java)
                                    .claimAdTask(
                                        pageName = 1,
                                        params = map,
                                        taskId = info.task_id
                                    )
                                // Unlike the claimTask branches, the dialog shows data.amount and
                                // passes zgCoupons as its extra value.
                                if (response.data != null && response.code == 0) {
                                    RewardCoinDialog.show(
                                        activity,
                                        response.data.amount ?: "",
                                        extra = response.data.zgCoupons,
                                        callback = canRefresh,
                                    )
                                } else {
                                    ToastUtils.showToast(activity, response.msg)
                                }
                            }
                        } else {
                            // When the controller reports not ready, its msg is shown directly as
                            // a short toast.
                            Toast.makeText(
                                context,
                                msg,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }

            2 -> {
                adButton.setTextColor(Color.parseColor("#FF9E9E9E"))
                adButton.text = ""
                adButton.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.shape_act_task_corn_gray, null
                )
                // In this task type status 2 cannot be claimed, unlike in the other task types, so
                // it is styled and blocked the same way as status 3.
                itemView.isClickable = false
            }

            3 -> {
                adButton.setTextColor(Color.parseColor("#FF9E9E9E"))
                adButton.text = ""
                adButton.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.shape_act_task_corn_gray, null
                )
                itemView.isClickable = false
            }
        }
    }
}
