/*
 * Shows one category's dramas in a refreshable, pageable list. Pages are loaded from
 * DramaRepository and turned into row items for the three registered delegates. The category comes
 * from the arguments set by newInstance. A refresh restarts at page 1, load-more continues from
 * the current page, and canLoad keeps only one request running at a time. The binding is built
 * once and reused when the view is recreated. EventBus registration lasts from onCreate to
 * onDestroy so the list can scroll to top on a ScrollTopEvent.
 */
package com.pelrizo.happlaylet.activity.main.fragment.playlet.maintypea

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
import com.pelrizo.happlaylet.databinding.FragmentChildPlayletBinding
import com.pelrizo.happlaylet.drama.DramaRepository
import com.pelrizo.happlaylet.event.ScrollTopEvent
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PlayletTabChildFragment : Fragment() {
    companion object {
        private const val categParamKey = "key_categ_child_param"
        fun getArgKey(): String {
            return categParamKey
        }

        fun newInstance(categ: String): Fragment {
            return PlayletTabChildFragment().also {
                val bundle = Bundle()
                bundle.putString(getArgKey(), categ)
                it.arguments = bundle
            }
        }
    }

    /**
     * True between onResume and onPause; scroll-to-top only acts while it is set.
     */
    private var resumed = false
    /**
     * Lets onResume refresh the adapter on the first resume only.
     */
    private var firstResumeDone = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    private lateinit var binding: FragmentChildPlayletBinding
    /**
     * Next page to request; it only advances after a load returns at least one item.
     */
    private var page = 1
    /**
     * False while a request is running, so refresh and load-more calls made during it are dropped.
     */
    private var canLoad = true
    private var categ = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding outlives the view, so inflating, delegate registration and the first load
        // happen once per fragment instance.
        if (!this::binding.isInitialized) {
            binding = FragmentChildPlayletBinding.inflate(inflater, container, false)

            arguments?.getString(PlayletTabChildFragment.getArgKey()).let {
                categ = it ?: ""
            }
            binding.refreshList.adapter.register(
                MainPlayletDelegate.ItemType::class.java,
                MainPlayletDelegate(categ)
            )
            binding.refreshList.adapter.register(
                MainPlayletVideoDelegate.ItemType::class.java,
                MainPlayletVideoDelegate()
            )
            binding.refreshList.adapter.register(
                MainPlayletDetailDelegate.DetailItem::class.java,
                MainPlayletDetailDelegate()
            )
            // A refresh restarts from page 1. A request already running still blocks it through
            // canLoad, and keeps its page.
            binding.refreshList.loadData = {
                if (canLoad) page = 1
                loadData()
            }
            binding.refreshList.loadMore = {
                loadData()
            }
            loadData()
        } else {
            // The kept root may still be attached to its old container and must be detached before
            // it can be returned again.
            binding.root.parent?.let {
                (it as ViewGroup).removeView(binding.root)
            }

        }
        return binding.root
    }

    // Groups the dramas into rows of up to three.
    private fun buildItems(list: List<DJXDrama>): MutableList<MainPlayletDelegate.ItemType> {
        // Each row holds up to three dramas. For example, 7 dramas give rows (0,1,2), (3,4,5) and
        // (6,null,null).
        val resList = mutableListOf<MainPlayletDelegate.ItemType>()
        if (list.isEmpty()) {
            return resList
        }
        var i = 0
        val max = list.size
        while (i < max) {
            val item1 = list[i]
            val item2 = list.getOrNull(i + 1)
            val item3 = list.getOrNull(i + 2)
            resList.add(MainPlayletDelegate.ItemType(item1, item2, item3))
            i += 3
        }
        return resList
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


    override fun onPause() {
        super.onPause()
        resumed = false

    }

    override fun onResume() {
        super.onResume()
        resumed = true
        if (firstResumeDone) {
            return
        }
        firstResumeDone = true
        binding.refreshList.adapter.notifyDataSetChanged()
    }

    @Subscribe
    fun onScrollTopEvent(scroll: ScrollTopEvent) {
        if (!this::binding.isInitialized) {
            return
        }
        (binding.refreshList.listView.layoutManager as LinearLayoutManager).let {
            // Scrolls only once the user is some way down, when the last fully visible position is
            // 5 or more.
            if (it.findLastCompletelyVisibleItemPosition() < 5) {
                return@let
            }
            if (!resumed) {
                return@let
            }
            binding.refreshList.listView.smoothScrollToPosition(0)

        }
    }

    private fun loadData() {
        if (!canLoad) {
            return
        }
        canLoad = false
        // Runs in the activity's lifecycleScope, not the fragment's.
        activity?.lifecycleScope?.launch {
            val itemList = mutableListOf<Any>()

            // Page 1 asks for 19 dramas. The first becomes the video item and the other 18 fill
            // six rows of three. Later pages ask for 18, which also makes six rows.
            if (categ == "推荐") {
                val list = DramaRepository.requestAllDramaByRecommend(
                    page,
                    if (page == 1) {
                        19
                    } else {
                        18
                    }
                )?.toMutableList() ?: mutableListOf()
                if (list.size >= 1) {
                    if (page == 1) {
                        itemList.add(MainPlayletVideoDelegate.ItemType(list.removeFirst()))
                    }
                }
                itemList.addAll(buildItems(list))
            } else if (categ == "新剧") {
                //最新
                val list =
                    DramaRepository.requestAllDrama(page, 18) ?: mutableListOf()
                // Unlike the other categories, each new drama gets its own detail item instead of
                // sharing a row.
                list.forEach {
                    itemList.add(MainPlayletDetailDelegate.DetailItem(it))
                }

            } else {
                val list = DramaRepository.requestDramaByCategory(categ, page, 18) ?: mutableListOf()
                itemList.addAll(buildItems(list))

            }
            // An empty result leaves page unchanged, so the next load-more asks for the same page
            // again.
            if (itemList.isNotEmpty()) {
                binding.refreshList.setData(itemList, page == 1)
                page += 1
            }
            // These steps run whether or not items came back: refreshing stops, canLoad allows the
            // next request and the progress view is hidden.
            binding.refreshList.stopRefreshing()
            canLoad = true
            binding.progress.visibility = View.GONE
        }

    }

}
