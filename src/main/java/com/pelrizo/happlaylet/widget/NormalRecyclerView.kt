/*
 * Wraps a vertical RecyclerView, backed by a MultiTypeAdapter, in the pull-to-refresh layout
 * inflated from normal_recycler_view. Pulling down runs loadData, and scrolling to the end runs
 * loadMore. The caller fetches the data and hands it back through setData, which either replaces
 * or adds to dataItems, gives them to the adapter and stops the spinner.
 */
package com.pelrizo.happlaylet.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.drakeet.multitype.MultiTypeAdapter
import com.photomohen.shijie.R

class NormalRecyclerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val adapter: MultiTypeAdapter = MultiTypeAdapter()
    val listView: RecyclerView
    private val refreshLayout: SwipeRefreshLayout

    val dataItems: MutableList<Any> = mutableListOf()

    /**
     * Called on pull-to-refresh. The spinner keeps turning until setData, clear or stopRefreshing
     * runs.
     */
    var loadData: (() -> Unit)? = null
    var loadMore: (()->Unit)? = null
    init {
        val view = LayoutInflater.from(context).inflate(R.layout.normal_recycler_view,this)
        refreshLayout = view.findViewById(R.id.swipe_refresh);
        listView = view.findViewById(R.id.normal_rec);
        listView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        listView.adapter = adapter;
        refreshLayout.setColorSchemeResources(R.color.purple_500, R.color.purple_700, R.color.purple_500);
        refreshLayout.setOnRefreshListener { this.onRefresh() }
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = listView.layoutManager as LinearLayoutManager
                val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                // Ask for the next page once the last item is fully on screen
                if(lastVisibleItemPosition >= layoutManager.itemCount - 1){
                    // This runs on every scroll callback while the condition holds, so it can fire
                    // again before a page arrives. With 20 items, index 19 >= 19 triggers it. An
                    // empty list gives -1 >= -1, which triggers it too.
                    loadMore?.invoke()
                }
            }
        })
    }
    private fun onRefresh(){
        loadData?.invoke()
    }
    fun clear(){
        // The kept items go too, so a later setData(..., false) starts from an empty list.
        dataItems.clear()
        // Also stops the spinner, so clear ends a refresh that loadData started.
        adapter.items = ArrayList()
        adapter.notifyDataSetChanged()
        refreshLayout.setRefreshing(false)
        refreshLayout.refreshDrawableState()
    }
    @SuppressLint("NotifyDataSetChanged")
    fun setData(boxRecords:List<Any>,isRefresh:Boolean){
        // With 10 items kept, setData(5 items, false) shows 15 items, while setData(5 items, true)
        // shows 5.
        if(isRefresh){
            dataItems.clear()
        }
        dataItems.addAll(boxRecords)
        adapter.items = dataItems
        adapter.notifyDataSetChanged()
        refreshLayout.setRefreshing(false)
        refreshLayout.refreshDrawableState()
    }
    /**
     * Turns off the pull gesture, so loadData is no longer triggered by it; loadMore still runs on
     * scroll.
     */
    fun disableRefresh(){
        refreshLayout.setEnabled(false)
    }

    /**
     * Stops the spinner without touching the items, for a refresh that yields nothing to pass to
     * setData.
     */
    fun stopRefreshing() {
        refreshLayout.isRefreshing = false
        refreshLayout.refreshDrawableState()
    }

}
