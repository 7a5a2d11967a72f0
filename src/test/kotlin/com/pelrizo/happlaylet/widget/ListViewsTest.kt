package com.pelrizo.happlaylet.widget

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.drakeet.multitype.ItemViewDelegate
import com.pelrizo.happlaylet.model.SignInfo
import com.pelrizo.happlaylet.model.TaskInfo
import com.pelrizo.happlaylet.testing.TestAds
import com.pelrizo.happlaylet.testing.waitUntil
import com.pelrizo.happlaylet.widget.dialog.RewardCoinDialog
import com.photomohen.shijie.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListViewsTest {
    /**
     * Each test instance gets its own set-up activity, built on first use.
     */
    private val activity: FragmentActivity by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }

    @Test
    fun taskItemBindsEveryTypeAndAClaimEndsInTheCoinDialog() {
        TestAds.start()
        var refreshed = 0
        // Types 1 to 6 are bound with the same arguments, which the checks below treat as a
        // finished task.
        val done = (1..6).map { type ->
            TaskItemView(activity, null) { refreshed++ }.apply { bind(activity, TaskInfo(type, "任务$type", "", 1, 1, 3, null), false) }
        }
        // a done reward, ad, playlet or share task is no longer clickable; the box countdown and the invite stay open
        done.take(4).forEach { assertFalse(it.findViewById<View>(R.id.item_view)!!.isClickable) }
        done.drop(4).forEach { assertTrue(it.findViewById<View>(R.id.item_view)!!.isClickable) }

        val claimable = TaskItemView(activity, null) { refreshed++ }
        // Attached to the activity, so the click can open its dialog in this activity's fragment
        // manager.
        activity.setContentView(claimable)
        // The label "+60" must reach both the item's extra-reward text and the coin dialog.
        claimable.bind(activity, TaskInfo(2, "观看广告", "", 3, 3, 2, TaskInfo.Label("+60")), true)
        assertEquals("+60", claimable.findViewById<TextView>(R.id.extra_reward)!!.text.toString())
        claimable.findViewById<View>(R.id.item_view)!!.performClick()
        waitUntil { activity.supportFragmentManager.fragments.any { it is RewardCoinDialog } }
        val coin = activity.supportFragmentManager.fragments.filterIsInstance<RewardCoinDialog>().first()
        assertEquals("+60", coin.requireView().findViewById<TextView>(R.id.context_text)!!.text.toString())
        coin.requireView().findViewById<View>(R.id.recive_btn)!!.performClick()
        // Receiving the coin calls the refresh callback exactly once.
        waitUntil { refreshed == 1 }
    }

    @Test
    fun aSignDaysCashRewardKeepsItsFraction() {
        // A cash value of 0.5 must print as "0.5元"; rounding it to a whole number would show 0 or
        // 1.
        val day = SignView(activity).apply { setLayoutWithContent(SignInfo(2, 0.5, 0, "第1天")) }
        assertEquals("0.5元", day.findViewById<TextView>(R.id.reward_count).text.toString())
    }

    /**
     * Each row has a fixed height of 120, so 20 rows overflow the 470-pixel list and it can scroll
     * to its end.
     */
    private class TextDelegate : ItemViewDelegate<String, RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(context: Context, parent: ViewGroup): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TextView(context).apply { height = 120 }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, item: String) {
            (holder.itemView as TextView).text = item
        }
    }

    @Test
    fun normalRecyclerViewRefreshesAndPages() {
        val list = NormalRecyclerView(activity, null)
        activity.setContentView(list)
        list.adapter.register(String::class.java, TextDelegate())
        var refreshes = 0
        var pages = 0
        list.loadData = { refreshes++ }
        list.loadMore = { pages++ }

        list.setData((1..20).map { "item $it" }, true)
        // Robolectric lays nothing out here by itself, so the list is measured and laid out by
        // hand to create its rows.
        list.listView.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY))
        list.listView.layout(0, 0, 320, 470)
        // Scrolling to the last row and laying out again lets the list see its end and ask
        // loadMore for a page.
        list.listView.scrollToPosition(19)
        list.listView.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY))
        list.listView.layout(0, 0, 320, 470)
        assertTrue(pages > 0)
        // false appends the page: 20 + 10 = 30 rows.
        list.setData((21..30).map { "item $it" }, false)
        assertEquals(30, list.adapter.itemCount)

        // a pull to refresh asks for the first page again, which replaces the list
        val swipe = list.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)!!
        // The refresh listener is private to SwipeRefreshLayout, so it is read from the
        // "mListener" field to refresh without a swipe gesture. This breaks if the library renames
        // that field.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, refreshes)
        // true replaces the list: 30 rows become 1.
        list.setData(listOf("fresh"), true)
        assertEquals(1, list.adapter.itemCount)
        // a cleared list starts again from nothing
        list.clear()
        list.setData(listOf("next"), false)
        assertEquals(listOf<Any>("next"), list.adapter.items)
    }
}
