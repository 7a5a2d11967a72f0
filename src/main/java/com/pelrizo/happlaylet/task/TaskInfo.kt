package com.pelrizo.happlaylet.task

/**
 * The texts of the promotion dialog: the cash it offers, the title, the two steps, the notice and the tip.
 */
class TaskInfo(
    val cashNum: Any?, val title: String?, val step1Text: String?, val step2Text: String?, val attention: String?,
    val tip: String?
)

/**
 * The texts of the reward promotion, and where it was offered ([location]).
 */
class RewardArgs(
    val location: String?, val title: String, val step1: String, val step2: String, val attention: String, val tip: String
)

/**
 * The reward promotion: the promotion dialog with the reward's texts.
 */
object RewardNsDialog {
    /**
     * cashNum is passed as null and [RewardArgs.location] is not passed on. The callback receives
     * TaskNsDialog's result unchanged.
     */
    fun show(args: RewardArgs, activity: androidx.fragment.app.FragmentActivity, callback: (Boolean) -> Unit) {
        TaskNsDialog.show(TaskInfo(null, args.title, args.step1, args.step2, args.attention, args.tip), activity, callback)
    }
}
