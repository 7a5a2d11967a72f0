package com.pelrizo.happlaylet.widget

import androidx.fragment.app.FragmentActivity

/**
 * The end of a promotion started from [view]: a claimed one tells the view's owner and refreshes the day's count.
 */
class ClaimClickCallback(private val view: PromNsTaskView, private val activity: FragmentActivity) : (Boolean) -> Unit {
    override fun invoke(claimed: Boolean) {
        // An unclaimed end changes nothing. The owner is told before the view reloads its count.
        if (claimed) {
            view.receiveCallback?.invoke()
            view.bind(activity)
        }
    }
}
