package com.pelrizo.happlaylet.widget

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.baidu.mobads.sdk.api.MobRewardVideoActivity
import com.pelrizo.happlaylet.AppRuntime
import com.pelrizo.happlaylet.testing.TestAds
import com.pelrizo.happlaylet.testing.TestBackend
import com.pelrizo.happlaylet.testing.waitUntil
import com.pelrizo.happlaylet.utils.DownloadManager
import com.pelrizo.happlaylet.utils.RewardAdController
import com.pelrizo.happlaylet.utils.UpdateChecker
import com.pelrizo.happlaylet.widget.dialog.CommonDialog
import com.pelrizo.happlaylet.widget.dialog.RealNameVerifyDialog
import com.pelrizo.happlaylet.widget.dialog.RewardCoinDialog
import com.pelrizo.happlaylet.widget.dialog.SignInDialog
import com.pelrizo.happlaylet.widget.dialog.TreasureBoxDialog
import com.pelrizo.happlaylet.widget.dialog.UpdateAppDialog
import com.photomohen.shijie.R
import online.params.config.store.ConfigStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * Built on first use and set up through resume, so each test instance gets its own live
     * FragmentActivity whose fragment manager can show dialogs.
     */
    private val activity: FragmentActivity by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }

    /**
     * Only a fragment whose dialog is showing counts. A dismissed fragment still held by the
     * manager gives null, which is what the "== null" waits rely on.
     */
    private inline fun <reified T : DialogFragment> shown(): T? =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.dialog?.isShowing == true }

    /**
     * requireView throws until the dialog has a view, so callers wait for shown<T>() before
     * clicking.
     */
    private fun click(dialog: DialogFragment, id: Int) = dialog.requireView().findViewById<View>(id).performClick()

    @Test
    fun rewardDialogsClaimAfterARewardAdAndCancelWithoutOne() {
        val backend = TestAds.startWithRewards(activity)
        // Counts claim requests per type, so the sign-in claim ("5") and the treasure-box claim
        // ("2") are told apart in one backend log.
        fun claims(type: String) = backend.requests.count { it.path == "/reward/claim" && it.param("type") == type }

        // sign-in: watching the ad claims the reward, which RewardCoinDialog shows
        SignInDialog.Launcher.show(activity, 5)
        waitUntil { shown<SignInDialog>() != null }
        click(shown<SignInDialog>()!!, R.id.go_watch_view)
        // The longer wait covers the reward ad playing through before the claim and the coin
        // dialog.
        waitUntil(10_000) { shown<RewardCoinDialog>() != null }
        assertEquals(1, claims("5"))
        // The coin dialog shows the amount answered by the backend's claim, not a value from the
        // sign-in dialog.
        assertEquals("+30", shown<RewardCoinDialog>()!!.requireView().findViewById<TextView>(R.id.context_text).text.toString())
        click(shown<RewardCoinDialog>()!!, R.id.recive_btn)
        waitUntil { shown<RewardCoinDialog>() == null }

        // treasure box: cancel closes it with no ad and no claim
        TreasureBoxDialog.show(activity, null)
        waitUntil { shown<TreasureBoxDialog>() != null }
        click(shown<TreasureBoxDialog>()!!, R.id.cancel)
        waitUntil { shown<TreasureBoxDialog>() == null }
        // The treasure box is claimed under type "2", so zero here means the cancel sent no claim.
        assertEquals(0, claims("2"))
    }

    @Test
    fun confirmDialogsRunTheirCallbacks() {
        var positive = 0
        var negative = 0
        CommonDialog.CommonDialogBuilder().apply {
            setTitleText("提示")
            setContentText("内容")
            setPositiveCallback { positive++ }
            setNegativeCallback { negative++ }
        }.show(activity.supportFragmentManager)
        waitUntil { shown<CommonDialog>() != null }
        click(shown<CommonDialog>()!!, R.id.common_dialog_positive_btn)
        assertEquals(1, positive)
        assertEquals(0, negative)
    }

    @Test
    fun realNameVerifyRefusesAnEmptyNameBeforeAnyRequest() {
        val backend = TestAds.start()
        val before = backend.requests.size
        // The name is the empty argument. The ID and phone fields are filled below, so only the
        // empty name can hold the request back.
        RealNameVerifyDialog.show(activity, 1, "")
        waitUntil { shown<RealNameVerifyDialog>() != null }
        val dialog = shown<RealNameVerifyDialog>()!!
        dialog.requireView().findViewById<EditText>(R.id.cardnum_edit_view).setText("11010519491231002X")
        dialog.requireView().findViewById<EditText>(R.id.phone_edit_view).setText("13800138000")
        click(dialog, R.id.verify_view)
        // Gives a late request time to reach the backend; without the pause the unchanged count
        // would prove nothing.
        Thread.sleep(200)
        assertEquals(before, backend.requests.size)
        assertTrue(dialog.dialog!!.isShowing)
        assertFalse(backend.requests.drop(before).any { it.path == "/user/verify" })
    }

    @Test
    fun anUpdateDownloadsItsFileOnceAndInstallTakesTheDownloadedFile() {
        val backend = TestBackend.start()
        val update = backend.data.getAsJsonObject("update")
        // The backend data is shared, so this version change makes checkUpdate offer an update.
        // The finally block puts 0 back for the other tests.
        update.addProperty("versionCode", 2)
        try {
            UpdateChecker.checkUpdate(activity)
            waitUntil { shown<UpdateAppDialog>() != null }
            val button = shown<UpdateAppDialog>()!!.requireView().findViewById<TextView>(R.id.update_btn)
            button.performClick()
            waitUntil(10_000) { button.text.toString() == "安装" }
            val file = DownloadManager.getApkFile(backend.baseUrl + "/download/app.apk")
            assertEquals(backend.data.get("updateFile").asString, file.readText())
            val app = shadowOf(RuntimeEnvironment.getApplication())
            // Drains activities started earlier, so the next one read comes from the install
            // click.
            while (app.nextStartedActivity != null) Unit
            button.performClick()
            assertEquals(Intent.ACTION_VIEW, app.nextStartedActivity?.action)
            // Exactly one download: the install click uses the file already downloaded and does
            // not fetch it again.
            assertEquals(1, backend.requests.count { it.path == "/download/app.apk" })
        } finally {
            update.addProperty("versionCode", 0)
        }
    }

    @Test
    fun aRewardAdEnablesTheTipThatItsVideoActivityShowsUntilTheAdCloses() {
        val config = ConfigStore.getInstance()
        // Both keys are cleared in finally, so other tests run without the tip.
        config.put("shijie", "reward_tip_enable_type", "5")
        config.put("shijie", "reward_play_tip", "看完领红包")
        try {
            TestAds.startWithRewards(activity)
            AppRuntime.init(RuntimeEnvironment.getApplication())
            var closed = false
            RewardAdController.showRewardAdOf(activity) { _, _, _ -> closed = true }
            // the ad's video activity resumes before the ad reports its show (no idling here)
            val video = Robolectric.buildActivity(MobRewardVideoActivity::class.java).create().start().resume().get()
            val tip = RewardTipView.getInstance()!!
            // The tip is attached to the video activity's window, not to the activity that asked
            // for the ad.
            assertSame(video.window.decorView, tip.parent)
            assertEquals("看完领红包", tip.findViewById<TextView>(R.id.tv_intro).text.toString())
            waitUntil { closed }
            // When the ad closes, the tip is detached and the singleton is cleared, so a later ad
            // builds a new tip.
            assertNull(tip.parent)
            assertNull(RewardTipView.getInstance())
        } finally {
            config.put("shijie", "reward_tip_enable_type", null)
            config.put("shijie", "reward_play_tip", null)
        }
    }
}
