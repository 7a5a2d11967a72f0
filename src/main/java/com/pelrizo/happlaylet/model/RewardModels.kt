package com.pelrizo.happlaylet.model

/**
 * A reward the server granted: the coins ([amount]) and the coupons that came with them ([zgCoupons]).
 */
class RewardData(val amount: String?, val zgCoupons: String?)

/**
 * The coupons a task claim granted.
 */
class TaskReward(val coupons: String?)

/**
 * The raffle state of the cash icon: [enable] 1 shows it, [status] 2 means a draw is ready; [currentCount] of
 * [currentIndex] reward videos watched towards the next draw.
 */
class CashInfo(val enable: Int?, val status: Int?, val currentIndex: Int?, val currentCount: Int?, val raffles: List<RaffleInfo>?)

/**
 * One raffle prize, as its tile shows it.
 */
class RaffleInfo(val id: Int?, val showDesc: String?)

/**
 * One sign-in day: [awardType] 1 coins, 2 cash; [status] 1 signed; [days] its label.
 */
class SignInfo(val awardType: Int?, val awardNum: Double?, val status: Int?, val days: String?)

/**
 * [taskList] is null when the server sends no tasks.
 */
class TaskList(val taskList: List<TaskInfo>?)

/**
 * [list] holds the week's days, [isSignIn] 1 means today is already signed, and [title] is the
 * row's heading.
 */
class SignData(val list: List<SignInfo>?, val isSignIn: Int?, val title: String?)

/**
 * The award of a sign-in: [awardType] 1 coins, 2 cash, [awardNum] how much.
 */
class SignReward(val awardType: Int?, val awardNum: Double?)

/**
 * One task of the tasks tab: [task_id] is its kind (1 reward video, 2 ad count, 3/4 dramas, 5 countdown,
 * 6 invite), [status] its state (1 to do, 2 claimable, 3 done), [userTimes] of [times] done.
 */
class TaskInfo(
    val task_id: Int,
    val name: String?,
    val desc: String?,
    val userTimes: Int,
    val times: Int,
    val status: Int?,
    val reward: Label?
) {
    /**
     * The reward text shown on a task; [show_label] is null when there is none.
     */
    class Label(val show_label: String?)
}

/**
 * One touch on the screen, for the touch record.
 */
data class TouchRecord(val x: String, val y: String, val ts: String)
