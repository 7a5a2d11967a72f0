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

    private fun usageAccess(mode: Int) = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), activity.packageName, mode)

    private fun taskDialog() = activity.supportFragmentManager.fragments.filterIsInstance<TaskNsDialog>().firstOrNull()

    /** Starts the promotion from the tasks-tab entry, as the user does, and waits for its dialog. */
    private fun startFromTheEntry(): PromNsTaskView {
        val entry = PromNsTaskView(activity, null)
        activity.setContentView(entry)
        entry.bind(activity)
        waitUntil(10_000) { entry.visibility == View.VISIBLE }
        assertTrue(entry.findViewById<TextView>(R.id.tv_text).text.matches(Regex("惊喜福袋（[0-2]/3）")))
        entry.findViewById<View>(R.id.tv_button).performClick()
        waitUntil(10_000) { taskDialog()?.view != null }
        return entry
    }

    /** The ad, the install of the app it offers and [seconds] of its use, then back to the dialog. */
    private fun watchInstallAndUse(backend: BackendServer, seconds: Long): String {
        val before = backend.requests.size
        fun reached(step: String) = backend.requests.drop(before).any { it.path == "/prom/step" && it.param("step") == step }
        taskDialog()!!.requireView().findViewById<View>(R.id.withdraw).performClick()
        waitUntil(10_000) { reached("3") }
        val offered = JsonParser.parseString(backend.requests.last { it.path == "/prom/task" }.param("adParam")).asJsonArray
        val app = offered.first().asJsonObject.get("packageName").asString
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = app })
        val now = System.currentTimeMillis()
        shadowOf(activity.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager).addUsageStats(
            UsageStatsManager.INTERVAL_BEST,
            ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(app).setFirstTimeStamp(now - 60_000)
                .setLastTimeStamp(now).setTotalTimeInForeground(seconds * 1000).build()
        )
        controller.pause().resume()
        waitUntil { reached("4") }
        return app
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
    fun enoughUseOfTheInstalledAppClaimsTheCoins() {
        val backend = TestAds.startWithRewards(activity)
        usageAccess(AppOpsManager.MODE_ALLOWED)
        val entry = startFromTheEntry()
        val claimed = entry.findViewById<TextView>(R.id.tv_text).text[5].digitToInt()
        assertEquals("0.5", taskDialog()!!.requireView().findViewById<TextView>(R.id.text_num).text.toString())
        val app = watchInstallAndUse(backend, seconds = 40)
        waitUntil { shown<RewardCoinDialog>() != null }
        assertEquals(app, backend.requests.last { it.path == "/prom/claim" }.param("pkgName"))
        assertEquals("+80", shown<RewardCoinDialog>()!!.requireView().findViewById<TextView>(R.id.context_text).text.toString())
        // taking the coins refreshes the entry: the day's count, or no entry when no other app is left to offer
        shown<RewardCoinDialog>()!!.requireView().findViewById<View>(R.id.recive_btn).performClick()
        waitUntil {
            entry.findViewById<TextView>(R.id.tv_text).text.toString() == "惊喜福袋（${claimed + 1}/3）" || entry.visibility == View.GONE
        }
    }

    @Test
    fun tooLittleUseDoesNotClaim() {
        val backend = TestAds.startWithRewards(activity)
        val claims = backend.requests.count { it.path == "/prom/claim" }
        usageAccess(AppOpsManager.MODE_ALLOWED)
        startFromTheEntry()
        watchInstallAndUse(backend, seconds = 10)
        val dialog = taskDialog()!!.requireView()
        assertEquals("20", dialog.findViewById<TextView>(R.id.text_step2).text.toString())
        Thread.sleep(200)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(claims, backend.requests.count { it.path == "/prom/claim" })
    }
}
