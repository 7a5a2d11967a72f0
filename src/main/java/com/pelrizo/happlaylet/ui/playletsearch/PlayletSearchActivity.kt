package com.pelrizo.happlaylet.ui.playletsearch

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.activity.BaseActivity
import com.pelrizo.happlaylet.activity.main.fragment.playlet.delegate.MainPlayletDetailDelegate
import com.pelrizo.happlaylet.drama.DramaRepository
import com.pelrizo.happlaylet.widget.NormalRecyclerView
import com.pelrizo.happlaylet.widget.XToolBar
import kotlinx.coroutines.launch

/**
 * Searches the dramas by title; a tapped result opens the player.
 */
class PlayletSearchActivity : BaseActivity() {
    private lateinit var searchEdit: EditText
    private lateinit var listView: NormalRecyclerView

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, PlayletSearchActivity::class.java))
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_playlet_search

    override fun init() {
        findViewById<XToolBar>(R.id.navigation_bar).setCenterTitle("搜索短剧")
        searchEdit = findViewById(R.id.search_edit)
        listView = findViewById(R.id.list_view)
        // Pull-to-refresh is off; only the search button loads results.
        listView.disableRefresh()
        // Results are wrapped in DetailItem, which is the type registered here.
        listView.adapter.register(MainPlayletDetailDelegate.DetailItem::class.java, MainPlayletDetailDelegate())
        findViewById<View>(R.id.search_btn).setOnClickListener { search() }
    }

    private fun search() {
        // An empty field searches nothing.
        val keyword = searchEdit.text.toString().trim()
        if (keyword.isEmpty()) return
        lifecycleScope.launch {
            // Asks only for the first 20 results. A null answer becomes an empty list, which still
            // replaces the shown results.
            val list = DramaRepository.searchDrama(keyword, 1, 20).orEmpty()
            listView.setData(list.map { MainPlayletDetailDelegate.DetailItem(it) }, true)
        }
    }
}
