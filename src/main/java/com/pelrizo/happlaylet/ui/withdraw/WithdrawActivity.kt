package com.pelrizo.happlaylet.ui.withdraw

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.activity.BaseActivity
import com.pelrizo.happlaylet.drama.ApiReward
import com.pelrizo.happlaylet.utils.FeedbackHelper
import com.pelrizo.happlaylet.utils.ToastUtils
import com.pelrizo.happlaylet.utils.UserInfoHelper
import com.pelrizo.happlaylet.widget.CashOptionView
import com.pelrizo.happlaylet.widget.dialog.RealNameVerifyDialog
import com.pelrizo.happlaylet.widget.dialog.WithdrawResultDialog
import com.pelrizo.support.data.ServiceFactory
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/**
 * The coins, the server's withdraw options as [CashOptionView] tiles and the withdraw button. A granted
 * withdrawal shows [WithdrawResultDialog]; one the server refuses for want of the real name opens
 * [RealNameVerifyDialog]. The history opens [WithdrawHisActivity].
 */
class WithdrawActivity : BaseActivity() {

    companion object WithdrawLauncher {
        /** The withdraw channel this screen pays out through. */
        const val CHANNEL = 1

        /** The server's code for a withdrawal that needs the real name first. */
        const val CODE_NEED_REAL_NAME = 2

        fun start(context: Context) {
            context.startActivity(Intent(context, WithdrawActivity::class.java))
        }
    }

    private lateinit var coinsView: TextView
    private lateinit var optionsView: LinearLayout
    private var selected: CashOptionView? = null
    /**
     * Any request that throws shows its exception message as a toast. Nothing is retried.
     */
    private val errorHandler = CoroutineExceptionHandler { _, t -> ToastUtils.showToast(this, t.message) }

    override fun getLayoutId(): Int = R.layout.activity_withdraw

    override fun init() {
        val navigationBar: Toolbar = findViewById(R.id.navigationBar)
        coinsView = findViewById(R.id.coins_view)
        optionsView = findViewById(R.id.options_view)
        navigationBar.title = "提现"
        FeedbackHelper.initToolbar(this, navigationBar)
        navigationBar.setNavigationOnClickListener { finish() }
        findViewById<View>(R.id.history_view).setOnClickListener { WithdrawHisActivity.start(this) }
        findViewById<View>(R.id.withdraw_view).setOnClickListener { withdraw() }
        loadOptions()
    }

    private fun loadOptions() {
        lifecycleScope.launch(errorHandler) {
            val info = ServiceFactory.create(ApiReward::class.java).getWithdrawInfo().data
            // A missing coin count is shown as 0.
            coinsView.text = "${info.coins ?: 0}"
            // The old tiles and the selection are cleared together, so after a reload the
            // selection never points at a removed tile.
            optionsView.removeAllViews()
            selected = null
            for (option in info.options.orEmpty()) {
                val tile = CashOptionView(this@WithdrawActivity)
                // A null withdrawAll counts as false.
                tile.bind(option.cash, option.remainTimes, option.needVideoNum, option.needZaCc, option.withdrawAll == true) {
                    // At most one tile is selected: the previous one is unmarked first.
                    selected?.setSelectedState(false)
                    selected = it
                    it.setSelectedState(true)
                }
                // Width 0 with weight 1 splits the row equally among the tiles.
                optionsView.addView(tile, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        }
    }

    private fun withdraw() {
        // With no tile selected, nothing is sent and the user is asked to pick an amount.
        val cash = selected?.cashNumber ?: return ToastUtils.showToast(this, "请选择提现金额")
        lifecycleScope.launch(errorHandler) {
            // Always paid through CHANNEL (1), the same channel the real-name dialog is given.
            val rsp = ServiceFactory.create(ApiReward::class.java).withdraw(cash, CHANNEL)
            when (rsp.code) {
                // When the result dialog's callback runs, the options and the user info are
                // fetched again, so the coins shown are current.
                0 -> WithdrawResultDialog.show(this@WithdrawActivity, "${cash}元") {
                    loadOptions()
                    UserInfoHelper.fetchUserInfo { }
                }
                // The verify dialog shows the server's message, or an empty one when msg is null.
                CODE_NEED_REAL_NAME -> RealNameVerifyDialog.show(this@WithdrawActivity, CHANNEL, rsp.msg.orEmpty())
                else -> ToastUtils.showToast(this@WithdrawActivity, rsp.msg)
            }
        }
    }
}
