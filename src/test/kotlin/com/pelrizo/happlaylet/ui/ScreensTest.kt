package com.pelrizo.happlaylet.ui

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.DJXSdkConfig
import com.bytedance.sdk.djx.model.DJXDrama
import com.pelrizo.happlaylet.activity.SplashAdActivity
import com.pelrizo.happlaylet.drama.DramaRepository
import com.pelrizo.happlaylet.testing.TestAds
import com.pelrizo.happlaylet.testing.TestDrama
import com.pelrizo.happlaylet.testing.waitUntil
import com.pelrizo.happlaylet.ui.about.AboutActivity
import com.pelrizo.happlaylet.ui.feedback.FeedbackActivity
import com.pelrizo.happlaylet.ui.invite.InviteActivity
import com.pelrizo.happlaylet.ui.invite.InviteFriendListActivity
import com.pelrizo.happlaylet.ui.setting.SettingActivity
import com.pelrizo.happlaylet.ui.withdraw.WithdrawActivity
import com.pelrizo.happlaylet.ui.withdraw.WithdrawHisActivity
import com.pelrizo.happlaylet.utils.FeedbackHelper
import com.pelrizo.happlaylet.widget.CashOptionView
import com.pelrizo.happlaylet.widget.NormalRecyclerView
import com.pelrizo.happlaylet.widget.dialog.RealNameVerifyDialog
import com.pelrizo.happlaylet.widget.dialog.WithdrawResultDialog
import com.photomohen.shijie.R
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private inline fun <reified T : DialogFragment> FragmentActivity.shown(): T? =
        supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.dialog?.isShowing == true }

    /**
     * This clicks a view inside the dialog's own layout.
     */
    private fun FragmentActivity.click(dialog: DialogFragment, id: Int) = dialog.requireView().findViewById<View>(id).performClick()

    @Test
    fun withdrawNeedsTheRealNameOnceAndThenShowsInTheHistory() {
        val backend = TestAds.start()
        TestDrama.start()
        // This gives the user of device-1 (TestBackend's default id) 100 coins directly in the
        // server state. The request only picks that user.
        backend.state.user(BackendServer.Request("GET", "/", mapOf("device-id" to "device-1"), emptyMap())).earn(100)
        val screen = Robolectric.buildActivity(WithdrawActivity::class.java).setup().get()
        val options = screen.findViewById<LinearLayout>(R.id.options_view)
        // The three cash options appear once loaded.
        waitUntil { options.childCount == 3 }
        assertEquals("100", screen.findViewById<TextView>(R.id.coins_view).text.toString())
        options.getChildAt(0).performClick()
        assertTrue(options.getChildAt(0).findViewById<android.widget.CheckedTextView>(R.id.text_num).isChecked)

        // the first try is refused for want of the real name, which the dialog then verifies
        screen.findViewById<View>(R.id.withdraw_view).performClick()
        waitUntil { screen.shown<RealNameVerifyDialog>() != null }
        val verify = screen.shown<RealNameVerifyDialog>()!!.requireView()
        // verify_view submits these three fields.
        verify.findViewById<EditText>(R.id.name_edit_view).setText("张三")
        verify.findViewById<EditText>(R.id.cardnum_edit_view).setText("11010519491231002X")
        verify.findViewById<EditText>(R.id.phone_edit_view).setText("13800138000")
        verify.findViewById<View>(R.id.verify_view).performClick()
        waitUntil { screen.shown<RealNameVerifyDialog>() == null }

        // The second try, now with the real name verified, goes through.
        screen.findViewById<View>(R.id.withdraw_view).performClick()
        waitUntil { screen.shown<WithdrawResultDialog>() != null }
        assertEquals("0.3元", screen.shown<WithdrawResultDialog>()!!.requireView().findViewById<TextView>(R.id.num_count).text.toString())
        screen.click(screen.shown<WithdrawResultDialog>()!!, R.id.btn_receive)
        // Worked number: 100 coins minus 30 for 0.3元 leaves 70.
        waitUntil { screen.findViewById<TextView>(R.id.coins_view).text.toString() == "70" }
        // The first option can be used once and is now used up.
        assertEquals("剩余0次", (options.getChildAt(0) as CashOptionView).findViewById<TextView>(R.id.surplus_num).text.toString())

        screen.findViewById<View>(R.id.history_view).performClick()
        // The history screen is built from the intent the history button started.
        val his = Robolectric.buildActivity(WithdrawHisActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        waitUntil { his.findViewById<NormalRecyclerView>(R.id.list_view).adapter.itemCount == 1 }
        assertEquals("0.3", his.findViewById<TextView>(R.id.cash_count).text.toString())
        assertEquals("1", his.findViewById<TextView>(R.id.withdraw_count).text.toString())
    }

    @Test
    fun secondaryScreensOpenWhatTheyJoinAndShowTheBackendsFriends() {
        TestAds.start()
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.findViewById<View>(R.id.about_view).performClick()
        // nextStartedActivity takes the intent off the queue, so each intent is read once.
        val aboutIntent = shadowOf(setting).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, aboutIntent.component!!.className)
        val about = Robolectric.buildActivity(AboutActivity::class.java, aboutIntent).setup().get()
        assertTrue(about.findViewById<TextView>(R.id.version_view).text.isNotBlank())

        val invite = Robolectric.buildActivity(InviteActivity::class.java).setup().get()
        invite.findViewById<View>(R.id.friends_view).performClick()
        val friends = Robolectric.buildActivity(InviteFriendListActivity::class.java, shadowOf(invite).nextStartedActivity).setup().get()
        // The backend returns two invited friends.
        waitUntil { friends.findViewById<NormalRecyclerView>(R.id.list_view).adapter.itemCount == 2 }
        // the first friend has a state, so the description marks the qualified ones
        assertTrue(friends.findViewById<TextView>(R.id.bottom_desc).text.startsWith("绿色标记"))

        FeedbackActivity.FeedbackLauncher.start(setting)
        // The launcher starts from setting, so its intent is read from setting's queue.
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, shadowOf(setting).nextStartedActivity).setup().get()
        assertEquals(FeedbackHelper.feedbackUrl, shadowOf(feedback.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun dramaListsPageAndFilterByCategory() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // an SDK that has not started answers nothing
        DJXSdk.init(host, "", DJXSdkConfig.Builder().build())
        // The value starts non-null, so the wait can tell when requestAllDrama answers null.
        var notStarted: List<DJXDrama>? = listOf()
        host.lifecycleScope.launch { notStarted = DramaRepository.requestAllDrama(1, 10) }
        waitUntil { notStarted == null }

        TestDrama.start()
        val pages = ArrayList<List<DJXDrama>?>()
        var category: List<DJXDrama>? = null
        host.lifecycleScope.launch {
            // Pages are requested one after another in one coroutine, so pages is full before
            // category is set.
            for (page in 1..4) pages.add(DramaRepository.requestAllDrama(page, 10))
            category = DramaRepository.requestDramaByCategory("古装", 1, 10)
        }
        waitUntil { category != null }
        // 24 dramas at 10 a page give 10, 10, 4, then an empty page.
        assertEquals(listOf(10, 10, 4, 0), pages.map { it!!.size })
        // No id repeats across pages.
        assertEquals(24, pages.flatMap { it!! }.map { it.id }.distinct().size)
        assertEquals(6, category!!.size)
        assertTrue(category!!.all { it.type == "古装" })
        // Category results come sorted by favoriteCount, highest first.
        assertEquals(category!!.sortedByDescending { it.favoriteCount }, category)
    }

    @Test
    fun theSplashScreenShowsItsAdAndClosesWhenTheAdEnds() {
        TestAds.start()
        val splash = Robolectric.buildActivity(SplashAdActivity::class.java).setup().get()
        // The loading bar is hidden once the ad is shown.
        waitUntil { splash.findViewById<ProgressBar>(R.id.pb_loading).visibility == View.GONE }
        // This moves the looper's clock 6 s ahead so the ad's end runs on it, and the activity
        // then finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(splash.isFinishing)
    }
}
