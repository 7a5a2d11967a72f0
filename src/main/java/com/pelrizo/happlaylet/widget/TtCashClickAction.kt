/*
 * A no-argument function object that starts the cash icon view's raffle flow in the held activity.
 */
package com.pelrizo.happlaylet.widget

import androidx.fragment.app.FragmentActivity

class TtCashClickAction(private val view: TtCashIconView, private val activity: FragmentActivity) : () -> Unit {
    override fun invoke() {
        view.startRaffleFlow(activity)
    }
}
