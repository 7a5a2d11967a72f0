/*
 * Shows one category's dramas in a refreshable list, loading pages from DramaRepository through a
 * single loader that an idle flag guards. newInstance stores the category in the arguments.
 * onCreateView inflates the binding once, registers the row delegates, wires refresh and load-more
 * to loadData and starts the first load. Recommended dramas get a video row on page one and paired
 * rows after it, new dramas get one detail row each, and any other category gets paired rows.
 * Between onCreate and onDestroy the fragment listens on the default EventBus for scroll-to-top
 * events.
 */
package com.pelrizo.happlaylet.activity.main.fragment.playlet.maintypeb

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.bytedance.sdk.djx.model.DJXDrama
import com.pelrizo.happlaylet.activity.main.fragment.playlet.delegate.MainPlayletDelegate
import com.pelrizo.happlaylet.activity.main.fragment.playlet.delegate.MainPlayletDetailDelegate
import com.pelrizo.happlaylet.activity.main.fragment.playlet.delegate.MainPlayletVideoDelegate
import com.pelrizo.happlaylet.activity.main.fragment.playlet.delegate.MainSimplePlayletDelegate
import com.pelrizo.happlaylet.databinding.FragmentChildPlayletBinding
import com.pelrizo.happlaylet.drama.DramaRepository
import com.pelrizo.happlaylet.event.ScrollTopEvent
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PlayletSimpleChildFragment: Fragment() {
    /**
     * Next page to request; it moves forward only when a load produces rows.
     */
    private var page = 1
    /**
     * False while a load coroutine runs, and loadData ignores calls until it is set back.
     */
    private var isIdle = true
    private var categ: String = ""
    private lateinit var binding: FragmentChildPlayletBinding
    /**
     * Set in onResume and cleared in onPause, so only the visible fragment reacts to
     * scroll-to-top.
     */
    private var isResumed = false
    /**
     * Limits the notifyDataSetChanged in onResume to the first resume.
     */
    private var hasResumedOnce = false

    // Pairs the dramas up two per row; the last row may have no right item.
    private fun wrapItems(
        list: List<DJXDrama>
    ): List<MainSimplePlayletDelegate.ItemType> {
        val itemTypeList = mutableListOf<MainSimplePlayletDelegate.ItemType>()
        if (list.isEmpty()) {
            return itemTypeList
        }
        // With five dramas the rows are (0,1), (2,3) and (4,null).
        for (i in list.indices step 2) {
            val left = list[i]
            val right= if (i + 1 < list.size) {
                list[i + 1]
            } else {
                null
            }
            itemTypeList.add(MainSimplePlayletDelegate.ItemType(left, right))
        }
        return itemTypeList
    }

    private fun loadData() {
        if (!isIdle) {
            return
        }
        isIdle = false
        // The coroutine runs in the activity's lifecycleScope, and the flag reset and progress
        // hiding happen inside it.
        activity?.lifecycleScope?.launch {
            val itemList = mutableListOf<Any>()
            if (categ == "推荐") {
                // Page one asks for 19 dramas. One goes to the video row and the other 18 make
                // nine paired rows, the same as the 18 requested for later pages.
                val request = if (page == 1) {
                    19
                } else {
                    18
                }
                val list = DramaRepository.requestAllDramaByRecommend(page, request)
                // A null result becomes an empty list, which wrapItems turns into no rows.
                val reducedList = list?.toMutableList() ?: mutableListOf()
                if (reducedList.size >= 1) {
                    if (page == 1) {
                        itemList.add(MainPlayletVideoDelegate.ItemType(reducedList.removeFirst()))
                    }
                }
                itemList.addAll(wrapItems(reducedList))
            } else if (categ == "新剧") {
                val list = DramaRepository.requestAllDrama(page, 18)
                list?.onEach {
                    itemList.add(MainPlayletDetailDelegate.DetailItem(it))
                }

            } else {
                val list = DramaRepository.requestDramaByCategory(categ, page, 18)
                itemList.addAll(wrapItems(list ?: mutableListOf()))
            }

            // An empty result leaves the list and the page as they were, so the next load asks for
            // the same page again. The second argument is true only on page one.
            if (itemList.isNotEmpty()) {
                binding.refreshList.setData(itemList, page == 1)
                ++page
            }
            // These steps run whether or not rows arrived, ending the refresh spinner and allowing
            // the next load.
            binding.refreshList.stopRefreshing()
            isIdle = true
            binding.progress.visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
                
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The binding outlives the view. When the view is created again, the old root is reused,
        // its data and page stay as they are, and no new load starts.
        if (!this::binding.isInitialized) {
            binding = FragmentChildPlayletBinding.inflate(inflater, container, false)
            arguments?.getString(PARAM_NAME)?.let {
                this.categ = it
            }
            
            binding.refreshList.adapter.register(MainPlayletDelegate.ItemType::class.java, MainPlayletDelegate(categ))
            binding.refreshList.adapter.register(MainPlayletVideoDelegate.ItemType::class.java, MainPlayletVideoDelegate())
            binding.refreshList.adapter.register(MainPlayletDetailDelegate.DetailItem::class.java, MainPlayletDetailDelegate())
            binding.refreshList.adapter.register(MainSimplePlayletDelegate.ItemType::class.java, MainSimplePlayletDelegate(categ))
            binding.refreshList.loadData = {
                // Refresh restarts from the first page, and that load replaces the list. While a
                // load runs the refresh is skipped, and that load keeps its page.
                if (isIdle) page = 1
                loadData()
            }
            binding.refreshList.loadMore = {
                loadData()
            }
            loadData()
        } else {
            // A view can have only one parent, so the kept root is detached from its previous
            // container before it is returned.
            if (binding.root.parent != null) {
                (binding.root.parent as ViewGroup).removeView(binding.root)
            }
        }
        return binding.root
        
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        if (hasResumedOnce) {
            return
        }
        hasResumedOnce = true
        binding.refreshList.adapter.notifyDataSetChanged()
        
    }

    override fun onPause() {
        super.onPause()
        isResumed = false
        
    }


    @Subscribe
    fun onScrollTopEvent(scroll: ScrollTopEvent) {
        if (!this::binding.isInitialized) {
            return
        }
        // Only scrolls when the last fully visible position is 5 or more. For example, with rows 0
        // to 3 on screen the event is ignored.
        val layoutManager = binding.refreshList.listView.layoutManager as LinearLayoutManager
        val lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
        if (lastVisibleItem < 5) {
            return
        }
        if (isResumed) {
            binding.refreshList.listView.smoothScrollToPosition(0)
        }
    }



    companion object Factory {
        @Suppress("PropertyName", "PrivatePropertyName")
        val PARAM_NAME = "key_categ_child_param"

        /**
         * The category is read back in onCreateView. Without arguments it stays an empty string
         * and falls into the per-category branch of loadData.
         */
        fun newInstance(categ: String): Fragment {
            val fragment = PlayletSimpleChildFragment()
            val args = Bundle()
            args.putString(PARAM_NAME, categ)
            fragment.arguments = args
            return fragment
        }
    }
}
