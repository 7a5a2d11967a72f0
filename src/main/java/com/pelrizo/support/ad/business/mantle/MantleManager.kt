package com.pelrizo.support.ad.business.mantle

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import com.bytedance.sdk.openadsdk.stub.activity.Stub_Activity
import com.bytedance.sdk.openadsdk.stub.activity.Stub_SingleTask_Activity
import com.bytedance.sdk.openadsdk.stub.activity.Stub_SingleTask_Activity_T
import com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Activity
import com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Activity_T
import com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Landscape_Activity
import com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Portrait_Activity
import com.kwad.sdk.api.proxy.app.AdWebViewActivity
import com.qq.e.ads.ADActivity
import com.qq.e.ads.LandscapeADActivity
import com.qq.e.ads.PortraitADActivity
import com.qq.e.ads.RewardvideoLandscapeADActivity
import com.qq.e.ads.RewardvideoPortraitADActivity
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.business.api.AdPromptRequest
import com.pelrizo.support.data.ServiceFactory

/**
 * The provider switches and the chance threshold persist in preferences. The chance count and the
 * tracked activity lists live only in memory.
 */
object MantleManager {
    private val prefs = AdManager.getContext()
        .getSharedPreferences("wzr_mantle_status", Context.MODE_PRIVATE)
    private var chanceCount = 0

    fun isGtEnabled(): Boolean = prefs.getBoolean("ad_gt_open_mantle", false)
    fun isTtEnabled(): Boolean = prefs.getBoolean("ad_tt_open_mantle", false)
    fun isKsEnabled(): Boolean = prefs.getBoolean("ad_ks_open_mantle", false)
    fun isEnabled(): Boolean = prefs.getBoolean("ad_sm_open_mantle", false)
    /**
     * Defaults to 100 when never set.
     */
    fun getChanceConfig(): Int = prefs.getInt("ad_open_mantle_chance_key", 100)
    fun setGtEnabled(enabled: Boolean) =
        prefs.edit().putBoolean("ad_gt_open_mantle", enabled).apply()

    fun setKsEnabled(enabled: Boolean) =
        prefs.edit().putBoolean("ad_ks_open_mantle", enabled).apply()

    fun setChanceConfig(count: Int) =
        prefs.edit().putInt("ad_open_mantle_chance_key", count).apply()

    fun setSmEnabled(enabled: Boolean) =
        prefs.edit().putBoolean("ad_sm_open_mantle", enabled).apply()

    fun setTtEnabled(enabled: Boolean) =
        prefs.edit().putBoolean("ad_tt_open_mantle", enabled).apply()

    fun init() {
        registerLifecycleCallbacks()
        ServiceFactory.create(AdPromptRequest::class.java).switches().enqueue(ClipboardPromptListener())
    }

    fun checkClipboard() {
        requestClipboardPrompt()
    }

    /**
     * Returns the count gathered since the last consume or reset, then zeroes it.
     */
    fun consumeChanceCount(): Int {
        val count = chanceCount
        chanceCount = 0
        return count
    }

    fun resetChanceCount() {
        chanceCount = 0
    }

    fun getChanceCount(): Int = chanceCount
    fun setChanceCount(count: Int) {
        chanceCount = count
    }

    /**
     * Both lists are also handed out mutably below, so callers can change what the timers act on.
     * Each timer stops rescheduling once its list is empty.
     */
    private val hideInputActivities = mutableListOf<Activity>()
    private val clipboardActivities = mutableListOf<Activity>()

    /**
     * Two handlers are needed because each scheduler clears every pending message on its own
     * handler. Sharing one handler would cancel the other timer.
     */
    private val hideHandler = Handler(Looper.getMainLooper())
    private val clipboardHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun clipboardActivityList(): MutableList<Activity> = clipboardActivities

    @JvmStatic
    fun hideInputActivityList(): MutableList<Activity> = hideInputActivities

    private fun addHideInputActivity(activity: Activity) {
        // Duplicates are skipped, so an activity that resumes again is not added twice.
        if (hideInputActivities.contains(activity)) return
        // Each provider is gated by its own switch, checked at add time. Turning a switch off only
        // stops new activities from being added.
        if (isGtEnabled() && (activity is ADActivity || activity is PortraitADActivity || activity is LandscapeADActivity || activity is RewardvideoPortraitADActivity || activity is RewardvideoLandscapeADActivity)) {
            hideInputActivities += activity
            scheduleHideInput()
        }
        if (isTtEnabled() && (activity is Stub_Activity || activity is Stub_SingleTask_Activity || activity is Stub_SingleTask_Activity_T || activity is Stub_Standard_Activity || activity is Stub_Standard_Activity_T || activity is Stub_Standard_Landscape_Activity || activity is Stub_Standard_Portrait_Activity)) {
            hideInputActivities += activity
            scheduleHideInput()
        }
        if (isKsEnabled() && activity is AdWebViewActivity) {
            hideInputActivities += activity
            scheduleHideInput()
        }
    }

    private fun addClipboardActivity(activity: Activity) {
        // Duplicates are skipped, so at most one entry exists per activity.
        if (clipboardActivities.contains(activity)) return
        if (isGtEnabled() && (activity is ADActivity || activity is PortraitADActivity || activity is LandscapeADActivity || activity is RewardvideoPortraitADActivity || activity is RewardvideoLandscapeADActivity)) {
            clipboardActivities += activity
            scheduleClipboardClear()
        }
        if (isTtEnabled() && (activity is Stub_Activity || activity is Stub_SingleTask_Activity || activity is Stub_SingleTask_Activity_T || activity is Stub_Standard_Activity || activity is Stub_Standard_Activity_T || activity is Stub_Standard_Landscape_Activity || activity is Stub_Standard_Portrait_Activity)) {
            clipboardActivities += activity
            scheduleClipboardClear()
        }
        if (isKsEnabled() && activity is AdWebViewActivity) {
            clipboardActivities += activity
            scheduleClipboardClear()
        }
    }

    /**
     * Cancelling before posting keeps at most one clear queued. While entries remain, the clear
     * repeats every 1000 ms.
     */
    private fun scheduleClipboardClear() {
        if (clipboardActivities.isEmpty()) return
        clipboardHandler.removeCallbacksAndMessages(null)
        clipboardHandler.postDelayed({ runClipboardTask() }, 1000)
    }

    /**
     * Same pattern as the clipboard timer, with the hide repeating every 500 ms.
     */
    private fun scheduleHideInput() {
        if (hideInputActivities.isEmpty()) return
        hideHandler.removeCallbacksAndMessages(null)
        hideHandler.postDelayed({ hideInputForAll() }, 500)
    }

    private fun registerLifecycleCallbacks() {
        AdManager.getContext().registerActivityLifecycleCallbacks(LifecycleCallbacks())
    }

    // Clears the clipboard and reschedules itself while tracked activities remain.
    private fun runClipboardTask() {
        if (clipboardActivities.isEmpty()) return
        if (clipboardActivities.isNotEmpty()) {
            clearClipboard()
        }
        scheduleClipboardClear()
    }

    private fun clearClipboard() {
        runCatching {
            val manager =
                AdManager.getContext().getSystemService(Context.CLIPBOARD_SERVICE)
                        as ClipboardManager
            // Replaces the primary clip with empty plain text. runCatching swallows any failure
            // from the service.
            manager.setPrimaryClip(ClipData.newPlainText("Label", null))
        }
    }

    // Hides the soft keyboard of every tracked activity and reschedules itself.
    private fun hideInputForAll() {
        if (hideInputActivities.isEmpty()) return
        hideInputActivities.forEach { activity -> hideKeyboard(activity) }
        scheduleHideInput()
    }

    private fun hideKeyboard(activity: Activity) {
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager
        // peekDecorView returns the decor only if it already exists and never forces its creation.
        val view = activity.window.peekDecorView()
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun requestClipboardPrompt() {
        val text = AdManager.getConfig().clipboardTextProvider()
        // Null or blank clipboard text sends no request.
        if (text.isNullOrBlank()) return
        // The timestamp is sent as epoch milliseconds in decimal text.
        ServiceFactory.create(AdPromptRequest::class.java)
            .setTimestamp(System.currentTimeMillis().toString())
            .enqueue(ClipboardPromptListener())
    }

    /**
     * Created activities feed the clipboard list, and resumed ones feed the hide-input list.
     */
    @JvmStatic
    fun trackCreated(manager: MantleManager, activity: Activity) {
        manager.addClipboardActivity(activity)
    }

    @JvmStatic
    fun trackResumed(manager: MantleManager, activity: Activity) {
        manager.addHideInputActivity(activity)
    }
}
