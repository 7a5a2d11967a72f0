package com.pelrizo.happlaylet.activity.main.fragment.playlet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.activity.main.fragment.playlet.maintypea.PlayletTabChildFragment
import com.pelrizo.happlaylet.activity.main.fragment.playlet.maintypeb.PlayletSimpleChildFragment
import com.pelrizo.happlaylet.drama.DramaRepository
import com.pelrizo.support.utils.utils.StatusBarUtil
import kotlinx.coroutines.launch

/**
 * The drama tab as lists by category: "推荐", "新剧" and the drama service's categories under a tab row, each list
 * made by [childOf]; with [tabs] false, the recommended list alone.
 */
abstract class PlayletTabsFragment : Fragment() {
    protected abstract fun childOf(categ: String): Fragment

    /**
     * Set to false by a subclass for one recommended list: the tab row is hidden and no categories
     * are requested.
     */
    protected open val tabs = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_playlet_tabs, container, false)
        StatusBarUtil.applyTopPadding(requireActivity(), view.findViewById(R.id.status_bar_view))
        val tabLayout = view.findViewById<TabLayout>(R.id.tab_layout)
        val pager = view.findViewById<ViewPager2>(R.id.pager)
        tabLayout.visibility = if (tabs) View.VISIBLE else View.GONE
        // Tied to the view's lifecycle, so the request is dropped with the view and never reaches
        // a pager that is gone.
        viewLifecycleOwner.lifecycleScope.launch {
            // The two fixed tabs always come first; a null category list leaves only those two,
            // while categories A and B give four tabs.
            val categories = if (tabs) listOf("推荐", "新剧") + DramaRepository.requestDramaCategoryList().orEmpty() else listOf("推荐")
            pager.adapter = object : FragmentStateAdapter(this@PlayletTabsFragment) {
                override fun getItemCount() = categories.size

                override fun createFragment(position: Int) = childOf(categories[position])
            }
            // Attached only after the adapter is set; titles and pages both index the same
            // categories list, so they always match.
            TabLayoutMediator(tabLayout, pager) { tab, position -> tab.text = categories[position] }.attach()
        }
        return view
    }
}

/** The original list style: the recommended dramas, two a row. */
class PlayletFragment : PlayletTabsFragment() {
    override val tabs = false

    override fun childOf(categ: String) = PlayletSimpleChildFragment.newInstance(categ)
}

/** The list style: the recommended dramas, three a row. */
class PlayletMainFragment : PlayletTabsFragment() {
    override val tabs = false

    override fun childOf(categ: String) = PlayletTabChildFragment.newInstance(categ)
}
