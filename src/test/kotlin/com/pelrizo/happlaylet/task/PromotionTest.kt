package com.pelrizo.happlaylet.task

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonParser
import com.pelrizo.happlaylet.testing.TestAds
import com.pelrizo.happlaylet.testing.waitUntil
import com.pelrizo.happlaylet.widget.PromNsTaskView
import com.pelrizo.happlaylet.widget.dialog.CommonDialog
import com.pelrizo.happlaylet.widget.dialog.RewardCoinDialog
import com.photomohen.shijie.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowUsageStatsManager
import stub.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class PromotionTest {
    private val controller: ActivityController<FragmentActivity> by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup() }
    private val activity get() = controller.get()

    /**
     * The usage-stats app-op for this app's own uid decides whether the dialog can read app use.
     */
    private fun usageAccess(mode: Int) = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), activity.packageName, mode)

    /**
     * Unlike shown, this finds the dialog whether or not it is on screen.
     */
    private fun taskDialog() = activity.supportFragmentManager.fragments.filterIsInstance<TaskNsDialog>().firstOrNull()

    /** Starts the promotion from the tasks-tab entry, as the user does, and waits for its dialog. */
    private fun startFromTheEntry(): PromNsTaskView {
        val entry = PromNsTaskView(activity, null)
        activity.setContentView(entry)
        entry.bind(activity)
        waitUntil(10_000) { entry.visibility == View.VISIBLE }
        // The entry shows the day's claims out of 3; only 0 to 2 appear while it is offered.
        assertTrue(entry.findViewById<TextView>(R.id.tv_text).text.matches(Regex("惊喜福袋（[0-2]/3）")))
        entry.findViewById<View>(R.id.tv_button).performClick()
        waitUntil(10_000) { taskDialog()?.view != null }
        return entry
    }

    /** The ad and the install of the app it offers, then back to the dialog. */
    private fun watchAndInstall(backend: BackendServer): String {
        val before = backend.requests.size
        taskDialog()!!.requireView().findViewById<View>(R.id.withdraw).performClick()
        // Step 3 is reported once the ad has been watched.
        waitUntil(10_000) { backend.requests.drop(before).any { it.path == "/prom/step" && it.param("step") == "3" } }
        // The apps on offer are those sent as adParam with the last task request. The first one is
        // installed.
        val offered = JsonParser.parseString(backend.requests.last { it.path == "/prom/task" }.param("adParam")).asJsonArray
        val app = offered.first().asJsonObject.get("packageName").asString
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = app })
        return app
    }

    /** [seconds] of use of [app] in all (the system's one record of it), then back to the dialog. */
    private fun use(app: String, seconds: Long) {
        val now = System.currentTimeMillis()
        // Reset first, so the record built below is the only one and seconds is the total use.
        ShadowUsageStatsManager.reset()
        shadowOf(activity.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager).addUsageStats(
            UsageStatsManager.INTERVAL_BEST,
            ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(app).setFirstTimeStamp(now - 60_000)
                .setLastTimeStamp(now).setTotalTimeInForeground(seconds * 1000).build()
        )
        // Pausing and resuming stands for coming back from the installed app to the dialog.
        controller.pause().resume()
    }

    private inline fun <reified T : DialogFragment> shown(): T? =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.dialog?.isShowing == true }

    @Test
    fun withoutUsageAccessTheDialogAsksForIt() {
        TestAds.startWithRewards(activity)
        usageAccess(AppOpsManager.MODE_IGNORED)
        startFromTheEntry()
        taskDialog()!!.requireView().findViewById<View>(R.id.withdraw).performClick()
        waitUntil { taskDialog()!!.childFragmentManager.fragments.any { it is CommonDialog } }
    }

    @Test
    fun theDialogSurvivesTheScreenBeingRecreated() {
        TestAds.startWithRewards(activity)
        usageAccess(AppOpsManager.MODE_ALLOWED)
        startFromTheEntry()
        controller.recreate()
        waitUntil { taskDialog()?.view != null }
    }

    @Test
    fun enoughUseOfTheInstalledAppClaimsTheCoinsTooLittleDoesNot() {
        val backend = TestAds.startWithRewards(activity)
        usageAccess(AppOpsManager.MODE_ALLOWED)
        val entry = startFromTheEntry()
        // "惊喜福袋（" has five characters, so index 5 is the claim count digit, for example 1 in
        // "惊喜福袋（1/3）".
        val claimed = entry.findViewById<TextView>(R.id.tv_text).text[5].digitToInt()
        assertEquals("0.5", taskDialog()!!.requireView().findViewById<TextView>(R.id.text_num).text.toString())
        val app = watchAndInstall(backend)
        val before = backend.requests.size
        // 10 seconds is too little. Step 4 is reported and text_step2 shows "20", but nothing is
        // claimed.
        use(app, seconds = 10)
        waitUntil { backend.requests.drop(before).any { it.path == "/prom/step" && it.param("step") == "4" } }
        assertEquals("20", taskDialog()!!.requireView().findViewById<TextView>(R.id.text_step2).text.toString())
        // Real time and then queued posts, so a late claim would still be caught.
        Thread.sleep(200)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(backend.requests.drop(before).none { it.path == "/prom/claim" })

        // The record is replaced, not added to: 40 seconds in all, not 50, is enough to claim +80.
        use(app, seconds = 40)
        waitUntil { shown<RewardCoinDialog>() != null }
        assertEquals(app, backend.requests.last { it.path == "/prom/claim" }.param("pkgName"))
        assertEquals("+80", shown<RewardCoinDialog>()!!.requireView().findViewById<TextView>(R.id.context_text).text.toString())
        // taking the coins refreshes the entry: the day's count, or no entry when no other app is left to offer
        shown<RewardCoinDialog>()!!.requireView().findViewById<View>(R.id.recive_btn).performClick()
        waitUntil {
            entry.findViewById<TextView>(R.id.tv_text).text.toString() == "惊喜福袋（${claimed + 1}/3）" || entry.visibility == View.GONE
        }
    }
}
