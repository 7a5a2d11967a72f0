package com.pelrizo.happlaylet.widget

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Reloads the cash icon's raffle state each time its screen resumes.
 */
class CashIconLifecycleObserver(
    private val view: TtCashIconView,
    private val activity: FragmentActivity
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Only ON_RESUME acts, so the raffle state also reloads when the user returns from any
        // other screen.
        if (event == Lifecycle.Event.ON_RESUME) {
            view.loadCashInfo(activity)
        }
    }
}
