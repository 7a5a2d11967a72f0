/*
 * A no-argument function object for the treasure box. It points the countdown at the box's text
 * view with a finish label and starts the countdown. Then it fires the box's data update listener,
 * if one is set.
 */
package com.pelrizo.happlaylet.widget

import com.pelrizo.happlaylet.utils.CountDownTimerUtils

class TreasureBoxClickAction(private val boxView: TreasureBoxEntranceIconView) : () -> Unit {
    override fun invoke() {
        CountDownTimerUtils.apply {
            bindFinishText(TreasureBoxEntranceIconView.getTextViewOf(boxView), "开宝箱得金币")
            startCountDownTimer()
        }
        TreasureBoxEntranceIconView.getDataUpdateListenerOf(boxView)?.invoke()
    }
}
