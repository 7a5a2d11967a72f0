package com.pelrizo.happlaylet.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.pelrizo.happlaylet.drama.ApiReward
import com.pelrizo.happlaylet.utils.ToastUtils
import com.pelrizo.happlaylet.widget.RaffleView
import com.pelrizo.happlaylet.widget.TtCashIconView
import com.pelrizo.support.data.ServiceFactory
import com.photomohen.shijie.R
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/**
 * The raffle of the cash icon: its prizes as tiles; a draw goes to the server and its prize is shown in
 * RewardCoinDialog. [onDone] runs when the dialog closes.
 */
class RaffleDialog : DialogFragment() {
    /**
     * Held in memory, not in arguments. A dialog recreated by the system has null here and calls
     * nothing.
     */
    private var onDone: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.custom_dialog_style)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.dialog_raffle, container, false)
        val list = root.findViewById<LinearLayout>(R.id.raffle_list)
        // No cash info, or no raffles, gives an empty list and no tiles.
        val tiles = TtCashIconView.cashInfo?.raffles.orEmpty().map { info ->
            RaffleView(root.context).apply { setLayoutWithContent(info) }
        }
        tiles.forEach { list.addView(it) }
        // The first tile starts checked. With no tiles, none is.
        tiles.firstOrNull()?.setChecked(true)
        root.findViewById<View>(R.id.close_btn).setOnClickListener { dismissAllowingStateLoss() }
        root.findViewById<View>(R.id.draw_btn).setOnClickListener { draw() }
        return root
    }

    private fun draw() {
        // A detached fragment ignores the click.
        val activity = activity ?: return
        // A thrown error shows its message as a toast and leaves the dialog open. The request is
        // cancelled with the fragment's lifecycle.
        lifecycleScope.launch(CoroutineExceptionHandler { _, t -> ToastUtils.showToast(activity, t.message) }) {
            val response = ServiceFactory.create(ApiReward::class.java).drawRaffle()
            val prize = response.data
            // Closed before the outcome is shown, so the follow-up uses the activity, not this
            // fragment.
            dismissAllowingStateLoss()
            // The prize shows only for code 0 with data. A missing amount becomes an empty string.
            if (response.code == 0 && prize != null) {
                RewardCoinDialog.Launcher.show(activity, prize.amount ?: "", prize.zgCoupons)
            } else {
                ToastUtils.showToast(activity, response.msg)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy: closing, after a draw, or recreation.
        onDone?.invoke()
    }

    companion object {
        fun show(activity: FragmentActivity, onDone: () -> Unit) {
            val dialog = RaffleDialog()
            dialog.onDone = onDone
            dialog.show(activity.supportFragmentManager, RaffleDialog::class.java.canonicalName)
        }
    }
}
