package com.pelrizo.happlaylet.main

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.pelrizo.happlaylet.activity.main.fragment.act.ActFragment
import com.pelrizo.happlaylet.activity.main.fragment.mine.MineFragment
import com.pelrizo.happlaylet.activity.main.fragment.mvideo.MVideoFragment
import com.pelrizo.happlaylet.activity.main.fragment.playlet.delegate.MainPlayletDelegate
import com.pelrizo.happlaylet.activity.main.fragment.playlet.delegate.MainPlayletDetailDelegate
import com.pelrizo.happlaylet.activity.main.fragment.playlet.delegate.MainSimplePlayletDelegate
import com.pelrizo.happlaylet.activity.main.fragment.playlet.maintypec.PlayletNoTabMainFragment
import com.pelrizo.happlaylet.testing.TestAds
import com.pelrizo.happlaylet.testing.TestBackend
import com.pelrizo.happlaylet.testing.TestDrama
import com.pelrizo.happlaylet.testing.waitUntil
import com.pelrizo.happlaylet.ui.playletdetail.PlayletDetailActivity
import com.pelrizo.happlaylet.ui.playletsearch.PlayletSearchActivity
import com.pelrizo.happlaylet.utils.UserInfoHelper
import com.pelrizo.happlaylet.widget.NormalRecyclerView
import com.pelrizo.happlaylet.widget.TaskItemView
import com.pelrizo.happlaylet.widget.dialog.RewardCoinDialog
import com.pelrizo.happlaylet.widget.dialog.SignInDialog
import com.photomohen.shijie.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    /**
     * Built on first use. JUnit makes a new instance per test, so each test has its own host
     * activity.
     */
    private val controller: ActivityController<FragmentActivity> by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup() }
    private val activity get() = controller.get()

    private fun show(fragment: Fragment): View {
        // commitNow, so requireView works as soon as this returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment.requireView()
    }

    @Test
    fun theTasksTabListsTheBackendsTasksAndSignsInOnReturn() {
        TestAds.start()
        // a user of its own: the backend keeps each device's sign-ins for the whole run
        val backend = TestBackend.start(deviceId = "device-tasks")
        val tab = show(ActFragment())
        val tasks = tab.findViewById<LinearLayout>(R.id.task_container)
        waitUntil { tasks.childCount == 6 && tab.findViewById<LinearLayout>(R.id.sign_list_container).childCount == 7 }
        assertTrue((0 until 6).all { tasks.getChildAt(it) is TaskItemView })
        assertEquals("+50", tab.findViewById<TextView>(R.id.item_zgorder_reward).text.toString())

        // not signed in today: coming back to the tab signs in and shows the day's coins
        controller.pause().resume()
        waitUntil { activity.supportFragmentManager.fragments.any { it is SignInDialog && (it as DialogFragment).dialog?.isShowing == true } }
        // Exactly one sign-in reward for this device, so coming back does not sign in twice.
        assertEquals(1, backend.requests.count { it.path == "/sign/reward" && it.headers["device-id"] == "device-tasks" })
    }

    @Test
    fun theMineTabShowsTheUserAndCopiesTheUid() {
        TestAds.start()
        TestDrama.start()
        UserInfoHelper.setForceRefresh(true)
        val tab = show(MineFragment())
        waitUntil { tab.findViewById<TextView>(R.id.uid_view).text.isNotEmpty() }
        val euid = UserInfoHelper.getCachedUserInfo().euid!!
        // The UID line and the clipboard hold the euid. The nickname is built from the plain uid.
        assertEquals("UID：$euid", tab.findViewById<TextView>(R.id.uid_view).text.toString())
        assertEquals("用户${UserInfoHelper.getUid()}", tab.findViewById<TextView>(R.id.nick_view).text.toString())
        tab.findViewById<View>(R.id.copy_uid_view).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(euid, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun theNoTabListShowsRecommendedAndNewDramasAndPages() {
        // search, title, one row of three, change button, title, nine rows of two
        val list = noTabList()
        assertTrue(list.dataItems[2] is MainPlayletDelegate.ItemType)
        assertTrue(list.dataItems[5] is MainSimplePlayletDelegate.ItemType)
        list.loadMore!!.invoke()
        // the second page holds the last six new dramas
        waitUntil { list.adapter.itemCount == 17 }
    }

    private fun noTabList(): NormalRecyclerView {
        TestAds.start()
        TestDrama.start()
        val list = show(PlayletNoTabMainFragment()).findViewById<NormalRecyclerView>(R.id.playlet_list)
        // Waiting for position 3 to be laid out lets callers click the change button straight
        // away.
        waitUntil { list.adapter.itemCount == 14 && list.listView.findViewHolderForAdapterPosition(3) != null }
        return list
    }

    @Test
    fun aRefreshWhileTheNextPageLoadsKeepsThePages() {
        val list = noTabList()
        list.loadMore!!.invoke()
        // A refresh starts before the next page has arrived. Both must settle at 17 items, not
        // reset to one page or add a page twice.
        list.loadData!!.invoke()
        waitUntil { list.adapter.itemCount == 17 }
        // Real time passes, then queued posts run, so a late answer would show up as a changed
        // count.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(17, list.adapter.itemCount)
    }

    @Test
    fun aUserUpdateAfterATabsViewIsGoneChangesNothing() {
        TestAds.start()
        TestDrama.start()
        val tabs = listOf(MVideoFragment(), ActFragment(), MineFragment())
        tabs.forEach { show(it) }
        // the tabs' views go while the screen stays
        tabs.forEach { activity.supportFragmentManager.beginTransaction().detach(it).commitNow() }
        UserInfoHelper.setForceRefresh(true)
        var answered = false
        UserInfoHelper.fetchUserInfo { answered = true }
        waitUntil { answered }
    }

    @Test
    fun changeBatchRecommendsOtherDramas() {
        val list = noTabList()
        val shown = (list.dataItems[2] as MainPlayletDelegate.ItemType).drama1.id
        // Position 3 is the change button. The row of three must then start with another drama.
        list.listView.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        waitUntil { (list.dataItems[2] as MainPlayletDelegate.ItemType).drama1.id != shown }
    }

    @Test
    fun theSearchItemOpensASearchThatListsMatchingDramasAndOpensThePlayer() {
        val list = noTabList()
        list.listView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The search screen is built from the intent the list started, so a missing or wrong
        // intent fails here.
        val search = Robolectric.buildActivity(PlayletSearchActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val results = search.findViewById<NormalRecyclerView>(R.id.list_view)
        // its toolbar's white status bar has dark icons
        assertTrue(search.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        // an empty field searches nothing
        search.findViewById<View>(R.id.search_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, results.adapter.itemCount)
        val title = TestDrama.dramas(1)[0].title!!
        // The first two characters of a known title are searched, and every result must contain
        // them.
        search.findViewById<EditText>(R.id.search_edit).setText(title.take(2))
        search.findViewById<View>(R.id.search_btn).performClick()
        waitUntil { results.adapter.itemCount > 0 && results.listView.findViewHolderForAdapterPosition(0) != null }
        assertTrue(results.dataItems.all { (it as MainPlayletDetailDelegate.DetailItem).drama.title!!.contains(title.take(2)) })
        results.listView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(PlayletDetailActivity::class.java.name, shadowOf(search).nextStartedActivity.component!!.className)
    }

    @Test
    fun theVideoTaskCountsEachWatchedAdAndIsDoneAtItsTarget() {
        TestAds.startWithRewards(activity)
        val backend = TestBackend.start(deviceId = "device-video-task")
        val tasks = show(ActFragment()).findViewById<LinearLayout>(R.id.task_container)
        // The video task is always the first of the six rows.
        fun videoTask() = tasks.getChildAt(0).findViewById<View>(R.id.item_view)
        fun claims() = backend.requests.count { it.path == "/task/claim-ad" && it.headers["device-id"] == "device-video-task" }
        waitUntil { tasks.childCount == 6 }
        // Each watched ad adds exactly one claim. The task list is rebuilt after each reward, so
        // the row is looked up again every round.
        repeat(5) { watched ->
            videoTask().performClick()
            waitUntil(10_000) { claims() == watched + 1 && shownCoinDialog() != null }
            shownCoinDialog()!!.requireView().findViewById<View>(R.id.recive_btn).performClick()
            waitUntil { shownCoinDialog() == null && tasks.childCount == 6 }
        }
        // After 5 claims the task stops taking clicks, and a sixth tap sends nothing.
        waitUntil { !videoTask().isClickable }
        videoTask().performClick()
        assertEquals(5, claims())
    }

    private fun shownCoinDialog() = activity.supportFragmentManager.fragments
        .firstOrNull { it is RewardCoinDialog && it.dialog?.isShowing == true } as RewardCoinDialog?
}
