package com.pelrizo.happlaylet.ui

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.pelrizo.happlaylet.testing.TestAds
import com.pelrizo.happlaylet.testing.TestDrama
import com.pelrizo.happlaylet.testing.waitUntil
import com.pelrizo.happlaylet.ui.playletcollect.PlayletCollectActivity
import com.pelrizo.happlaylet.ui.playletdetail.PlayletDetailActivity
import com.pelrizo.happlaylet.ui.playlethis.PlayletHisActivity
import com.pelrizo.happlaylet.widget.NormalRecyclerView
import com.pelrizo.happlaylet.widget.XToolBar
import com.pelrizo.happlaylet.widget.dialog.CommonDialog
import com.pelrizo.happlaylet.widget.dialog.DeblockingDialog
import com.pelrizo.happlaylet.widget.dialog.RewardCoinDialog
import com.photomohen.shijie.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * The lazy host is built on first use, inside this test's Robolectric environment.
     */
    private val host: FragmentActivity by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }

    /** Opens the player as the app does (PlayletDetailActivity.start), from [host]. */
    private fun openPlayer(episode: Int, index: Int = 0): PlayletDetailActivity {
        // Asking for index + 1 dramas makes [index] exist. The episode sets where playback starts.
        val drama = TestDrama.dramas(index + 1)[index].apply { this.index = episode }
        PlayletDetailActivity.start(host, drama)
        // start() only records the intent on host, and the player is built from that intent.
        val intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(PlayletDetailActivity::class.java, intent).setup().get()
            .also { waitUntil { it.title() != "" } }
    }

    /**
     * This returns "" until the title view exists, so waits compare against that.
     */
    private fun PlayletDetailActivity.title() = findViewById<View>(R.id.fl_container).findViewWithTag<TextView>("djx_title")?.text?.toString() ?: ""

    private fun PlayletDetailActivity.press(tag: String) = findViewById<View>(R.id.fl_container).findViewWithTag<Button>(tag).performClick()

    private inline fun <reified T : DialogFragment> FragmentActivity.shown(): T? =
        supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.dialog?.isShowing == true }

    @Test
    fun aLockedEpisodeUnlocksAfterARewardAdAndCancelKeepsTheEpisode() {
        val backend = TestAds.startWithRewards(host)
        TestDrama.start()
        val player = openPlayer(episode = 3)
        // The actual title is the failure message.
        assertTrue(player.title(), player.title().contains("第3集"))

        // episode 4 is past the free ones: cancelling the unlock goes back to episode 3
        player.press("djx_next")
        waitUntil { player.shown<DeblockingDialog>() != null }
        // The cancel path must not change the episode.
        player.shown<DeblockingDialog>()!!.requireView().findViewById<View>(R.id.cancel_btn).performClick()
        waitUntil { player.title().contains("第3集") }

        // watching the reward ad claims the unlock reward, and the episode plays once the coins are taken
        player.press("djx_next")
        waitUntil { player.shown<DeblockingDialog>() != null }
        player.shown<DeblockingDialog>()!!.requireView().findViewById<View>(R.id.recive_btn).performClick()
        // The 10 s limit covers the reward ad running to its end.
        waitUntil(10_000) { player.shown<RewardCoinDialog>() != null }
        // There is exactly one such claim for this unlock. A second would mean the reward was
        // claimed twice.
        assertEquals(1, backend.requests.count { it.path == "/reward/claim" && it.param("type") == "3" })
        // The episode has switched before the coin dialog is closed. Only the playing state waits
        // for that.
        assertTrue(player.title().contains("第4集"))
        player.shown<RewardCoinDialog>()!!.requireView().findViewById<View>(R.id.recive_btn).performClick()
        waitUntil { player.title().contains("第4集") && player.findViewById<View>(R.id.fl_container).findViewWithTag<TextView>("djx_state").text == "播放中" }
    }

    @Test
    fun historyListsWhatWasWatchedAndClearsAfterConfirmAndCollectListsTheFollowed() {
        TestAds.start()
        TestDrama.start()
        openPlayer(episode = 2, index = 0)
        // The second drama is opened last, so it leads the history list.
        val second = openPlayer(episode = 1, index = 1)
        // Only the second drama is followed.
        second.press("djx_favor")

        val history = Robolectric.buildActivity(PlayletHisActivity::class.java).setup().get()
        val list = history.findViewById<NormalRecyclerView>(R.id.list_view)
        waitUntil { list.adapter.itemCount == 2 }
        // last watched first, each at its episode
        val dramas = TestDrama.dramas(2)
        assertEquals(listOf(dramas[1].title, dramas[0].title), list.dataItems.map { (it as com.bytedance.sdk.djx.model.DJXDrama).title })
        assertEquals(listOf(1, 2), list.dataItems.map { (it as com.bytedance.sdk.djx.model.DJXDrama).index })

        // The clear goes through the toolbar menu item, then the confirm dialog.
        history.findViewById<XToolBar>(R.id.navigation_bar).menu.performIdentifierAction(R.id.clear_history, 0)
        waitUntil { history.shown<CommonDialog>() != null }
        history.shown<CommonDialog>()!!.requireView().findViewById<View>(R.id.common_dialog_positive_btn).performClick()
        waitUntil { list.adapter.itemCount == 0 }
        // A new screen reads the stored history, which shows the clear was persisted, not just the
        // adapter emptied.
        val again = Robolectric.buildActivity(PlayletHisActivity::class.java).setup().get()
        // A fixed wait is used because 0 items is also the state before loading. The sleep and
        // idle let its load post first.
        Thread.sleep(100)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0, again.findViewById<NormalRecyclerView>(R.id.list_view).adapter.itemCount)

        val collect = Robolectric.buildActivity(PlayletCollectActivity::class.java).setup().get()
        val followed = collect.findViewById<NormalRecyclerView>(R.id.list_view)
        waitUntil { followed.adapter.itemCount == 1 }
        assertEquals(dramas[1].title, (followed.dataItems[0] as com.bytedance.sdk.djx.model.DJXDrama).title)
    }
}
