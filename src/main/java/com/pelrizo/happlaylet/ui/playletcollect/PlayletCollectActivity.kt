package com.pelrizo.happlaylet.ui.playletcollect

import android.content.Context
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import com.bytedance.sdk.djx.model.DJXDrama
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.activity.BaseActivity
import com.pelrizo.happlaylet.drama.DramaRepository
import com.pelrizo.happlaylet.ui.playlethis.PlayletHisDelegate
import com.pelrizo.happlaylet.widget.NormalRecyclerView
import com.pelrizo.happlaylet.widget.XToolBar
import kotlinx.coroutines.launch

/**
 * The dramas the user follows ([DramaRepository.getFavorList]), 12 a page; a row opens the player.
 */
class PlayletCollectActivity : BaseActivity() {
    /**
     * True while a page request runs. Loads asked for in that time are dropped, not queued.
     */
    private var loading = false
    private var pageIndex = 1
    private lateinit var listView: NormalRecyclerView

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, PlayletCollectActivity::class.java))
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_playlet_collect

    override fun init() {
        findViewById<XToolBar>(R.id.navigation_bar).setCenterTitle("我的追剧")
        listView = findViewById(R.id.list_view)
        listView.adapter.register(DJXDrama::class.java, PlayletHisDelegate())
        listView.loadData = {
            // While a load runs the refresh is skipped, and that load keeps its page.
            if (!loading) pageIndex = 1
            loadFavor()
        }
        listView.loadMore = { loadFavor() }
        loadFavor()
    }

    private fun loadFavor() {
        if (loading) return
        loading = true
        lifecycleScope.launch {
            // Pages hold 12 dramas and are numbered from 1.
            val list = DramaRepository.getFavorList(pageIndex, 12)
            // An empty or failed page leaves pageIndex unchanged, so the next load asks for the
            // same page again.
            if (!list.isNullOrEmpty()) {
                // pageIndex == 1 tells setData that this is the first page.
                listView.setData(list, pageIndex == 1)
                pageIndex++
            }
            // Refreshing stops on every outcome, including an empty page.
            listView.stopRefreshing()
            loading = false
        }
    }
}
