/*
 * Shows a screen of withdraw history records. init binds the toolbar, the two summary counters and
 * the list, then registers the row delegate and starts a single load. The load runs in
 * lifecycleScope: it reads the optional "type" extra that start() put into the intent, fetches the
 * history, fills in the totals and passes the records to the list. Failures during the load go to
 * CoroutineErrorHandler.
 */
package com.pelrizo.happlaylet.ui.withdraw

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope

import com.photomohen.shijie.R
import com.pelrizo.happlaylet.activity.BaseActivity
import com.pelrizo.happlaylet.drama.ApiReward
import com.pelrizo.happlaylet.model.ApiResponse
import com.pelrizo.happlaylet.model.WithdrawHisData
import com.pelrizo.happlaylet.model.WithdrawRecord
import com.pelrizo.happlaylet.ui.withdraw.delegate.WithdrawHisItemDelegate
import com.pelrizo.happlaylet.utils.FeedbackHelper
import com.pelrizo.happlaylet.utils.ToastUtils
import com.pelrizo.happlaylet.widget.NormalRecyclerView
import com.pelrizo.support.data.ServiceFactory

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class WithdrawHisActivity : BaseActivity() {

    companion object Navigator {
        /**
         * "type" is stored only when it is given, and loadWithdrawHis reads it with a default of
         * 0, so start(ctx) and start(ctx, 0) request the same history.
         */
        fun start(context: Context, type: Int? = null) {
            val bundle = Bundle()
            if (type != null) {
                bundle.putInt("type", type)
            }
            val intent = Intent(context, WithdrawHisActivity::class.java)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }

    private lateinit var navigationBar: Toolbar
    private lateinit var cashCount: TextView
    private lateinit var withdrawCount: TextView
    private lateinit var listView: NormalRecyclerView

    override fun getLayoutId(): Int {
        return R.layout.activity_withdraw_his
    }

    /**
     * The views are lateinit and are assigned only here, so reading any of them before init runs
     * throws.
     */
    override fun init() {
        navigationBar = findViewById(R.id.navigationBar)
        listView = findViewById(R.id.list_view)
        cashCount = findViewById(R.id.cash_count)
        withdrawCount = findViewById(R.id.withdraw_count)

        navigationBar.title = ""
        FeedbackHelper.initToolbar(this, navigationBar)

        setupListView()
    }

    private fun setupListView() {
        // Pull-to-refresh is turned off, so the history loads once each time the activity is
        // created.
        listView.disableRefresh()
        // The delegate is registered before loadWithdrawHis so that the adapter can bind the
        // WithdrawRecord items it receives.
        listView.adapter.register(WithdrawRecord::class.java, WithdrawHisItemDelegate())

        loadWithdrawHis()
    }

    override fun onResume() {
        super.onResume()
        navigationBar.setNavigationOnClickListener { onBackClicked() }
    }

    private fun onBackClicked() {
        finish()
    }

    @SuppressLint("")
    private fun loadWithdrawHis() {
        // Exceptions from the network call or from the field reads go to CoroutineErrorHandler.
        // The coroutine is cancelled when the activity's lifecycle ends.
        lifecycleScope.launch(CoroutineErrorHandler(CoroutineExceptionHandler, this@WithdrawHisActivity)) {
            val type = intent.getIntExtra("type", 0)
            val rsp: ApiResponse<WithdrawHisData> =
                ServiceFactory.create(ApiReward::class.java).getWithdrawHistory("", type)
            // An empty or null list only causes a toast, and the totals below are still filled in.
            if (rsp.data.list.isNullOrEmpty()) {
                ToastUtils.showToast(this@WithdrawHisActivity, "")
            }

            cashCount.text = "${rsp.data.totalAmount}"
            withdrawCount.text = "${rsp.data.totalTimes}"

            // This runs once per record and passes the full list each time with isRefresh = true.
            // With a null or empty list, setData is never called.
            for (item in rsp.data.list ?: listOf()) {
                listView.setData(rsp.data.list ?: arrayListOf(), isRefresh = true)
            }
        }
    }

}
