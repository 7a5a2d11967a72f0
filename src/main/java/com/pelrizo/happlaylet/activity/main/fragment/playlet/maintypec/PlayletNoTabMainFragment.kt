/*
 * Builds a paged drama feed for a single-screen fragment. The list starts with a search row. When
 * the recommend request returns dramas, a title, rows of three and a change-batch button follow.
 * Then come a second title and rows of two from a paged request of 18. Pull-to-refresh runs
 * loadFirstPage and reaching the end runs loadNextPage; both share the page counter and the
 * loading flag, so a call made while a request runs returns at once. The view binding is built
 * once and reused when the view is recreated, and EventBus scroll events bring the list back to
 * the top.
 */
package com.pelrizo.happlaylet.activity.main.fragment.playlet.maintypec

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.bytedance.sdk.djx.model.DJXDrama
import com.pelrizo.happlaylet.activity.main.fragment.playlet.delegate.MainPlayletChangeBtDelegate
import com.pelrizo.happlaylet.activity.main.fragment.playlet.delegate.MainPlayletDelegate
import com.pelrizo.happlaylet.activity.main.fragment.playlet.delegate.MainPlayletDetailDelegate
import com.pelrizo.happlaylet.activity.main.fragment.playlet.delegate.MainPlayletSearchDelegate
import com.pelrizo.happlaylet.activity.main.fragment.playlet.delegate.MainPlayletTitleDelegate
import com.pelrizo.happlaylet.activity.main.fragment.playlet.delegate.MainPlayletVideoDelegate
import com.pelrizo.happlaylet.activity.main.fragment.playlet.delegate.MainSimplePlayletDelegate
import com.pelrizo.happlaylet.databinding.FragmentNoTabPlayletBinding
import com.pelrizo.happlaylet.drama.DramaRepository
import com.pelrizo.happlaylet.event.ScrollTopEvent
import com.pelrizo.happlaylet.model.UserInfo
import com.pelrizo.happlaylet.ui.withdraw.WithdrawActivity
import com.pelrizo.happlaylet.utils.UpdateListener
import com.pelrizo.happlaylet.utils.UserInfoHelper
import com.pelrizo.happlaylet.utils.Utils
import com.pelrizo.support.utils.utils.ActivityUtils
import com.pelrizo.support.utils.utils.StatusBarUtil
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PlayletNoTabMainFragment : Fragment() {

    private lateinit var binding: FragmentNoTabPlayletBinding
    /**
     * Set in onResume and cleared in onPause; onScrollTopEvent scrolls only while it is true.
     */
    private var resumed = false
    /**
     * Lets only the first onResume refresh the whole adapter.
     */
    private var loaded = false
    /**
     * Next page to ask requestAllDrama for; it advances only after a load has set data.
     */
    private var page = 1
    /**
     * True while idle and false while a load runs, so it works as the gate of both load methods.
     */
    private var loading = true
    /**
     * Handed to the rows-of-three and rows-of-two delegates.
     */
    private val categoryName = "新剧"

    /**
     * Pairs dramas into rows of two. With 5 dramas, indices 0, 2 and 4 give three rows, and the
     * last row is (drama 4, null). Empty input gives an empty list.
     */
    private fun buildSimpleItems(list: List<DJXDrama>): MutableList<MainSimplePlayletDelegate.ItemType> {
        val result = mutableListOf<MainSimplePlayletDelegate.ItemType>()
        if (list.isEmpty()) return result
        for (i in list.indices step 2) {
            val drama1 = list[i]
            val drama2 = if (i + 1 < list.size) list[i + 1] else null
            val item = MainSimplePlayletDelegate.ItemType(drama1, drama2)
            result.add(item)
        }
        return result
    }

    /**
     * Groups dramas into rows of three. With 7 dramas, indices 0, 3 and 6 give three rows, and the
     * last row is (drama 6, null, null).
     */
    private fun buildPlayletItems(list: List<DJXDrama>): MutableList<MainPlayletDelegate.ItemType> {
        val result = mutableListOf<MainPlayletDelegate.ItemType>()
        if (list.isEmpty()) return result
        for (i in list.indices step 3) {
            val drama1 = list[i]
            val drama2 = if (i + 1 < list.size) list[i + 1] else null
            val drama3 = if (i + 2 < list.size) list[i + 2] else null
            val item = MainPlayletDelegate.ItemType(drama1, drama2, drama3)
            result.add(item)
        }
        return result
    }

    private fun buildSearchItems(): MutableList<Any> {
        val items = mutableListOf<Any>()
        items.add(MainPlayletSearchDelegate.SearchItem())
        return items
    }

    /**
     * Rebuilds the whole list from the search row down. The items always hold the search row and
     * the daily title, so hasMore is true here: data is always set and page advances, from 1 to 2
     * on a first load.
     */
    private fun loadFirstPage() {
        if (!loading) return
        loading = false
        activity?.lifecycleScope?.launch {
            val items = buildSearchItems()
            val list = DramaRepository.requestAllDramaByRecommend(1, 3)?.toMutableList() ?: mutableListOf()
            // The recommend section, with its title and change button, is added only when at least
            // one drama comes back; otherwise the daily title follows the search row directly.
            if (list.size >= 1) {
                items.add(MainPlayletTitleDelegate.TitleItem("热剧推荐"))
                items.addAll(buildPlayletItems(list))
                items.add(MainPlayletChangeBtDelegate.ChangeButtonItem("换一批"))
            }
            // 每日新剧
            items.add(MainPlayletTitleDelegate.TitleItem("每日新剧"))
            val simpleList = DramaRepository.requestAllDrama(page, 18)
            items.addAll(buildSimpleItems(simpleList ?: mutableListOf()))
            val hasMore = items.isNotEmpty()
            if (hasMore) {
                binding.playletList.setData(items, page == 1)
                page++
            }
            binding.playletList.stopRefreshing()
            // Reopens the gate only after the data is set, so a refresh or load-more that arrives
            // meanwhile is dropped.
            loading = true
            binding.progress.visibility = View.GONE
        }
    }

    /**
     * Appends one more page of rows of two. If the page is empty, setData is not called and page
     * stays, so the next load-more asks for the same page again.
     */
    private fun loadNextPage() {
        if (!loading) return
        loading = false
        activity?.lifecycleScope?.launch {
            val items = mutableListOf<Any>()
            val list = DramaRepository.requestAllDrama(page, 18)
            items.addAll(buildSimpleItems(list ?: mutableListOf()))
            val hasMore = items.isNotEmpty()
            if (hasMore) {
                binding.playletList.setData(items, page == 1)
                page++
            }
            binding.playletList.stopRefreshing()
            loading = true
            binding.progress.visibility = View.GONE
        }
    }

    /**
     * Does not check the loading gate. Only the first row of the new batch is used, so the
     * recommend block keeps a single row.
     */
    private fun changeBatch() {
        activity?.lifecycleScope?.launch {
            val list = DramaRepository.requestAllDramaByRecommend(1, 3)?.toMutableList() ?: mutableListOf()
            val items = buildPlayletItems(list)
            if (items.isNotEmpty()) {
                // 第 2 项为热剧推荐的第一行（前面是搜索项和标题）
                binding.playletList.dataItems[2] = items[0]
                binding.playletList.adapter.notifyItemChanged(2)
            }
        }
    }

    /**
     * When redCoupons is null, the text shown before stays as it is; otherwise it shows the
     * coupons, then " ≈ ", then what Utils.formatMoney returns for them.
     */
    private fun showRedCoupons(userInfo: UserInfo) {
        userInfo.redCoupons?.let { coupons ->
            val moneyLong = Utils.formatMoney(coupons)
            binding.tvRedCoupons.text = coupons + " ≈ " + moneyLong
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered for the whole fragment lifetime, so events can arrive while no view exists;
        // the handler checks the binding first.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates and wires the view only on the first call. Later calls reuse the same root and
        // detach it from its old parent, because a View can have only one parent.
        if (!this::binding.isInitialized) {
            binding = FragmentNoTabPlayletBinding.inflate(inflater, container, false)
            val activity = requireActivity()
            StatusBarUtil.adaptStatusBar(activity, binding.statusBarView)
            binding.withdrawView.setOnClickListener { view ->
                onWithdrawClick(view)
            }
            // Added once per binding; updates are skipped when ActivityUtils reports the activity
            // destroyed.
            UserInfoHelper.addUpdateListener(object : UpdateListener {
                override fun update(userInfo: UserInfo) {
                    val isDestroy = ActivityUtils.isDestroyed(this@PlayletNoTabMainFragment.activity)
                    if (isDestroy) return
                    showRedCoupons(userInfo)
                }
            })
            // Maps each item class to the delegate that renders it. Any item type put into the
            // list must be registered here.
            var adapter = binding.playletList.adapter
            adapter.register(MainPlayletDelegate.ItemType::class.java, MainPlayletDelegate(categoryName))
            adapter.register(MainPlayletVideoDelegate.ItemType::class.java, MainPlayletVideoDelegate())
            adapter.register(MainPlayletDetailDelegate.DetailItem::class.java, MainPlayletDetailDelegate())
            adapter.register(MainSimplePlayletDelegate.ItemType::class.java, MainSimplePlayletDelegate(categoryName))
            adapter.register(MainPlayletChangeBtDelegate.ChangeButtonItem::class.java, MainPlayletChangeBtDelegate {
                changeBatch()
            })
            adapter.register(MainPlayletSearchDelegate.SearchItem::class.java, MainPlayletSearchDelegate())
            adapter.register(MainPlayletTitleDelegate.TitleItem::class.java, MainPlayletTitleDelegate())

            binding.playletList.loadData = {
                // A refresh starts from the first page again, unless a load runs: then it is
                // skipped and that load keeps its page.
                if (loading) page = 1
                loadFirstPage()
            }
            // 加载更多
            binding.playletList.loadMore = {
                loadNextPage()
            }
            // Shows the search row at once, before the first load returns.
            val items = buildSearchItems()
            binding.playletList.setData(items, page == 1)
            loadFirstPage()
        } else {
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

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        // The empty callback leaves the display to the update listener registered in onCreateView.
        UserInfoHelper.fetchUserInfo { }
        resumed = true
        if (loaded) {
            return
        }
        loaded = true
        binding.playletList.adapter.notifyDataSetChanged()
    }

    @Subscribe
    fun onScrollTopEvent(scroll: ScrollTopEvent) {
        if (!this::binding.isInitialized) return
        val listView = binding.playletList.listView
        val layoutManager = listView.layoutManager as LinearLayoutManager
        val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
        // Scrolls only while the fragment is resumed and the tenth item or a later one is fully
        // visible; at position 5, nothing happens.
        if (lastVisibleItemPosition >= 10 && resumed) {
            listView.smoothScrollToPosition(0)
        }
    }

    private companion object {
        /**
         * Opens WithdrawActivity with the clicked view's context.
         */
        private fun onWithdrawClick(view: View) {
            val context = view.context
            WithdrawActivity.start(context)
        }
    }
}
