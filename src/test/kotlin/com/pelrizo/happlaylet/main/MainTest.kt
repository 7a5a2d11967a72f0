package com.pelrizo.happlaylet.main

import android.os.Handler
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelrizo.happlaylet.activity.main.MainActivity
import com.pelrizo.happlaylet.activity.main.fragment.playlet.maintypea.PlayletTabMainFragment
import com.pelrizo.happlaylet.activity.main.fragment.playlet.maintypec.PlayletNoTabMainFragment
import com.pelrizo.happlaylet.event.ExitEvent
import com.pelrizo.happlaylet.event.NavigatePlayletEvent
import com.pelrizo.happlaylet.testing.TestAds
import com.pelrizo.happlaylet.testing.TestBackend
import com.pelrizo.happlaylet.testing.TestDrama
import com.pelrizo.happlaylet.testing.waitUntil
import com.pelrizo.happlaylet.widget.TtCashIconView
import com.pelrizo.happlaylet.widget.dialog.BackStayDialog
import com.pelrizo.happlaylet.widget.dialog.RaffleDialog
import com.pelrizo.happlaylet.widget.dialog.RewardCoinDialog
import com.photomohen.shijie.R
import online.params.config.store.ConfigStore
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Each test gets a fresh Robolectric application, but singletons such as ConfigStore and the stub
 * backend's data outlive it, so tests that change them put them back.
 */
@RunWith(RobolectricTestRunner::class)
class MainTest {
    /** The main screen as the start screen opens it, once the ad library and the drama SDK are up. */
    private fun openMain(): MainActivity {
        TestAds.start()
        TestDrama.start()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { waitUntil { true } }
    }

    /**
     * Only a dialog that is on screen counts. A fragment whose dialog is not created yet, or is
     * already dismissed, gives null.
     */
    private inline fun <reified T : DialogFragment> MainActivity.shown(): T? =
        supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.dialog?.isShowing == true }

    @Test
    fun theTabsSwitchFromTheNavigationAndTheEvents() {
        val main = openMain()
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        val pager = main.findViewById<ViewPager2>(R.id.view_pager)
        val box = main.findViewById<View>(R.id.treasure_box)
        // Navigation items map to pager pages: dramas 0, mvideo 1, act 2, mine 3. The treasure box
        // is hidden on the act page and shown on mine.
        nav.selectedItemId = R.id.navigation_act
        assertEquals(2, pager.currentItem)
        assertEquals(View.GONE, box.visibility)
        nav.selectedItemId = R.id.navigation_mine
        assertEquals(3, pager.currentItem)
        assertEquals(View.VISIBLE, box.visibility)
        nav.selectedItemId = R.id.navigation_mvideo
        assertEquals(1, pager.currentItem)
        // a task sends the user to the dramas; a lock-screen exit closes the screen
        EventBus.getDefault().post(NavigatePlayletEvent(R.id.navigation_playlet))
        assertEquals(0, pager.currentItem)
        EventBus.getDefault().post(ExitEvent(3))
        assertTrue(main.isFinishing)
    }

    @Test
    fun theConfiguredListStylePicksTheDramaTab() {
        val config = ConfigStore.getInstance()
        try {
            // Style "5" gives the drama list without tabs. An unset style gives the tabbed one.
            config.put("shijie", "playlet_list_style", "5")
            val noTab = openMain()
            waitUntil { noTab.supportFragmentManager.fragments.any { it is PlayletNoTabMainFragment } }
            config.put("shijie", "playlet_list_style", null)
            val tabs = openMain()
            waitUntil { tabs.supportFragmentManager.fragments.any { it is PlayletTabMainFragment } }
        } finally {
            // Cleared even on failure, since the store is process-wide and the next screen would
            // read "5".
            config.put("shijie", "playlet_list_style", null)
        }
    }

    @Test
    fun backShowsTheRetentionDialogOnceWithItsRewardThenAsksForASecondTap() {
        // Rewarded ads run against a separate plain host activity. The returned backend records
        // every request the app makes.
        val backend = TestAds.startWithRewards(Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get())
        val main = openMain()
        main.onBackPressed()
        waitUntil { main.shown<BackStayDialog>() != null }
        main.shown<BackStayDialog>()!!.requireView().findViewById<View>(R.id.recive_btn).performClick()
        waitUntil(10_000) { main.shown<RewardCoinDialog>() != null }
        // The retention reward is claimed with type "4".
        assertTrue(backend.requests.any { it.path == "/reward/claim" && it.param("type") == "4" })
        main.shown<RewardCoinDialog>()!!.requireView().findViewById<View>(R.id.recive_btn).performClick()

        // The dialog appears once per screen. A second back only toasts, and the screen stays
        // open.
        main.onBackPressed()
        waitUntil { true }
        assertEquals(null, main.shown<BackStayDialog>())
        assertEquals("再点一次，退出到桌面", ShadowToast.getTextOfLatestToast())
        assertTrue(!main.isFinishing)
    }

    @Test
    fun theCashIconStopsPulsingWhenTheScreenCloses() {
        TestAds.start()
        TestDrama.start()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val icon = controller.get().findViewById<TtCashIconView>(R.id.cash_icon)
        waitUntil { icon.visibility == View.VISIBLE }
        // the pulse is a callback that posts itself again on the icon's handler
        val pulse = TtCashIconView::class.java.getDeclaredField("handler").apply { isAccessible = true }.get(icon) as Handler
        assertTrue(pulse.hasMessages(0))
        controller.pause().stop().destroy()
        // Destroying the screen has to remove the pending pulse, or it would keep reposting
        // against a dead view.
        assertFalse(pulse.hasMessages(0))
    }

    @Test
    fun theCashIconAfterAWatchedAdOpensTheRaffleWhoseDrawPaysAPrize() {
        val backend = TestAds.startWithRewards(Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get())
        val main = openMain()
        // The cash report is counted by this device-id header, so requests from other tests
        // sharing the backend are ignored.
        TestBackend.start(deviceId = "device-raffle")
        // With one required video, a single watched ad opens the raffle. It is set back to 3
        // afterwards, because the backend data outlives the test.
        backend.data.addProperty("raffleVideos", 1)
        try {
            val icon = main.findViewById<View>(R.id.cash_icon)
            icon.performClick()
            waitUntil(10_000) { main.shown<RaffleDialog>() != null }
            assertEquals(1, backend.requests.count { it.path == "/cash/report" && it.headers["device-id"] == "device-raffle" })
            assertEquals(View.VISIBLE, icon.visibility)
            main.shown<RaffleDialog>()!!.requireView().findViewById<View>(R.id.draw_btn).performClick()
            waitUntil { main.shown<RewardCoinDialog>() != null }
            // The prize shown must be "+" plus the coins of one of the backend's raffles, for
            // example "+30" for coins 30.
            val prizes = backend.data.getAsJsonArray("raffles").map { "+" + it.asJsonObject.get("coins").asString }
            assertTrue(main.shown<RewardCoinDialog>()!!.requireView().findViewById<android.widget.TextView>(R.id.context_text).text.toString() in prizes)
        } finally {
            backend.data.addProperty("raffleVideos", 3)
        }
    }
}
