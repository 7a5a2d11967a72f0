/*
 * Shows the drama history as a paged list, with a toolbar action that clears it. init wires the
 * menu and the list's refresh and load-more callbacks, then asks for the first page. Every fetch
 * goes through loadHistory, which uses isLoading as a one-request gate and pageIndex as the next
 * page to fetch.
 */
package com.pelrizo.happlaylet.ui.playlethis

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.MenuItem
import androidx.lifecycle.lifecycleScope
import com.bytedance.sdk.djx.model.DJXDrama
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.activity.BaseActivity
import com.pelrizo.happlaylet.drama.DramaRepository
import com.pelrizo.happlaylet.utils.InterstitialAdManager
import com.pelrizo.happlaylet.utils.ToastUtils
import com.pelrizo.happlaylet.widget.NormalRecyclerView
import com.pelrizo.happlaylet.widget.XToolBar
import com.pelrizo.happlaylet.widget.dialog.CommonDialog
import kotlinx.coroutines.launch

class PlayletHisActivity : BaseActivity() {
    // true while no page request is running, so a new one may start
    private var isLoading = true
    /**
     * Next page to request, starting at 1. It only moves forward after a non-empty page arrives,
     * and only a refresh sets it back to 1.
     */
    private var pageIndex = 1
    private lateinit var nav: XToolBar
    private lateinit var listView: NormalRecyclerView

    companion object {
        fun start(context: Context) {
            val intent = Intent(context,PlayletHisActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_playlet_collect

    override fun init() {
        nav = findViewById(R.id.navigation_bar)
        listView = findViewById(R.id.list_view)

        nav.setCenterTitle("")
        nav.inflateMenu(R.menu.his_menu)
        // The listener returns showClearDialog's result, which is true for any item, so every menu
        // click counts as handled.
        nav.setOnMenuItemClickListener { menu->
            showClearDialog(menu)
        }
        initListView()
    }

    override fun onResume() {
        super.onResume()
        InterstitialAdManager.showResumeAd(this)
    }

    private fun showClearDialog(menu: MenuItem): Boolean {
        CommonDialog.CommonDialogBuilder().apply {
            setTitleText("")
            setContentText("")
            setContentGravity(Gravity.CENTER)
            setPositiveText("")
            setNegativeText("")
            setPositiveCallback {
                // The clear runs in the activity's lifecycle scope, so it is cancelled if the
                // screen is destroyed. On success the rows are emptied without a reload, and
                // pageIndex keeps its current value.
                lifecycleScope.launch {
                    val success = DramaRepository.clearHistory()
                    if (success) {
                        ToastUtils.showToast(this@PlayletHisActivity, "")
                        listView.clear()
                    } else {
                        ToastUtils.showToast(this@PlayletHisActivity, "")
                    }
                }
            }
            show(supportFragmentManager)
        }
        return true
    }

    private fun initListView() {
        listView.adapter.register(DJXDrama::class.java,PlayletHisDelegate())
        listView.loadData = {
            // While a load runs the refresh is skipped, and that load keeps its page.
            if (isLoading) pageIndex = 1
            loadHistory()
        }
        listView.loadMore = { loadHistory() }
        loadHistory()
    }

    private fun loadHistory() {
        if(!isLoading) return
        lifecycleScope.launch {
            // With the gate closed, any loadData or loadMore call made before this request returns
            // is ignored.
            isLoading = false

            val list = DramaRepository.getDramaHistory(pageIndex, 12)
            if (!list.isNullOrEmpty()) {
                // The flag is true only for page 1. For example, after a refresh fetches page 1
                // with up to 12 items, pageIndex becomes 2 for the next loadMore.
                listView.setData(list, pageIndex == 1)
                pageIndex++
            } else {
                isLoading = true
                listView.stopRefreshing()
            }

            isLoading = true
            listView.stopRefreshing()
        }
    }

}
