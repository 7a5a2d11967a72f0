package com.pelrizo.happlaylet.model

/**
 * The withdraw screen: the user's [coins] and the amounts on offer.
 */
class WithdrawInfo(val coins: Int?, val options: List<WithdrawOption>?)

/**
 * One amount on offer: [cash] yuan, [remainTimes] withdrawals of it left, what it needs watched first.
 */
class WithdrawOption(
    val cash: String?, val remainTimes: Int?, val needVideoNum: Int?, val needZaCc: Int?, val withdrawAll: Boolean?
)

/**
 * The withdrawals made, with their sum ([totalAmount] yuan) and count ([totalTimes]).
 */
class WithdrawHisData(val list: List<WithdrawRecord>?, val totalAmount: String?, val totalTimes: Int?)

/**
 * One withdrawal: [amount] yuan, its [status], when it was applied for.
 */
class WithdrawRecord(val amount: String?, val status: String?, val applyTime: String?)
