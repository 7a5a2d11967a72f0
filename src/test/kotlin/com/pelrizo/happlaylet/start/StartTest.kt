package com.pelrizo.happlaylet.start

import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import com.bytedance.sdk.djx.DJXSdk
import com.pelrizo.happlaylet.activity.StartActivity
import com.pelrizo.happlaylet.activity.main.MainActivity
import com.pelrizo.happlaylet.testing.TestAds
import com.pelrizo.happlaylet.testing.waitUntil
import com.pelrizo.happlaylet.utils.UserInfoHelper
import com.pelrizo.happlaylet.utils.splash.SplashView
import com.pelrizo.happlaylet.widget.LoginView
import com.pelrizo.happlaylet.widget.dialog.CommonDialog
import com.pelrizo.happlaylet.widget.dialog.UpdateAppDialog
import com.pelrizo.support.ad.business.mantle.MantleManager
import com.pelrizo.support.privacy.PrivacyAgreementDialog
import com.pelrizo.support.privacy.PrivacyStore
import com.photomohen.shijie.R
import com.umeng.commonsdk.UMConfigure
import online.params.config.store.ConfigStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stub.backend.BackendServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Runs per test instance, so each test starts with ad setup done and this backend at hand.
     */
    private val backend: BackendServer = TestAds.start()
    private val config = ConfigStore.getInstance()

    private var controller: ActivityController<StartActivity>? = null

    /**
     * Puts back the shared backend data and config switches that single tests change, so later
     * tests see the defaults.
     */
    @After
    fun restore() {
        backend.failing.clear()
        backend.data.getAsJsonObject("mantle").addProperty("sm", 1)
        backend.data.getAsJsonObject("update").apply { addProperty("versionCode", 0); addProperty("forceUpgrade", false) }
        config.put("shijie", "start_splash_show_enable_v1", null)
        config.put("shijie", "ttorg_init_cc_enable", null)
        MantleManager.setSmEnabled(false)
    }

    /**
     * Starts the app from the launcher, as the system does, with the permissions it asks for allowed. The login's
     * once-a-process state is cleared first, as each test stands for a new start of the app.
     */
    private fun launch(agreed: Boolean, granted: Boolean = true): StartActivity {
        // The static once-per-process flags are reset by reflection; renaming them breaks launch.
        for (name in listOf("initialized", "loggedIn")) {
            LoginView::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(null, false)
        }
        // Grants every permission the manifest asks for. With granted false none are, so the start
        // screen has to ask.
        if (granted) shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        if (agreed) PrivacyStore.agree(app)
        val main = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(StartActivity::class.java.name, main.component!!.className)
        return Robolectric.buildActivity(StartActivity::class.java, main).setup().also { controller = it }.get()
    }

    /**
     * Peeking does not consume the intent, so repeated checks inside waitUntil keep seeing it.
     */
    private fun StartActivity.opened(): String? = shadowOf(this).peekNextStartedActivity()?.component?.className

    private inline fun <reified T : DialogFragment> StartActivity.shown(): T? =
        supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.dialog?.isShowing == true }

    @Test
    fun aFirstStartAsksForConsentAndDisagreeCloses() {
        // Requests are counted from here, so earlier tests' traffic on the shared backend is
        // ignored.
        val before = backend.requests.size
        val start = launch(agreed = false)
        waitUntil(clock = true) { start.shown<PrivacyAgreementDialog>() != null }
        start.shown<PrivacyAgreementDialog>()!!.requireView().findViewById<View>(R.id.privacy_disagree).performClick()
        assertTrue(start.isFinishing)
        assertEquals(false, UMConfigure.getPolicyGranted())
        assertFalse(PrivacyStore.hasAgreed(app))
        // Declining must not reach the ext config request.
        assertTrue(backend.requests.drop(before).none { it.path == "/config/ext" })
    }

    @Test
    fun agreeRunsTheChainToMainActivityWithTheUserLoggedInAndTheDramaSdkStarted() {
        val before = backend.requests.size
        val start = launch(agreed = false)
        waitUntil(clock = true) { start.shown<PrivacyAgreementDialog>() != null }
        start.shown<PrivacyAgreementDialog>()!!.requireView().findViewById<View>(R.id.privacy_agree).performClick()
        assertTrue(PrivacyStore.hasAgreed(app))
        waitUntil(20_000, clock = true) { start.opened() == MainActivity::class.java.name }
        assertTrue(start.isFinishing)
        assertTrue(DJXSdk.isStartSuccess())
        assertTrue(backend.requests.drop(before).any { it.path == "/app/update" })
        // the user the backend logged in is the one stored
        val login = backend.requests.last { it.path == "/user/login" }
        val user = backend.state.user(login)
        assertEquals(user.uid, UserInfoHelper.getUid())
        assertEquals(user.nickName, UserInfoHelper.getCachedUserInfo().nickName)
    }

    @Test
    fun withTheMantleSwitchedOffByTheAdServerMainActivityOpensWithoutTheDramaSdk() {
        // With sm 0 the mantle is off, and the start skips the update check and the drama SDK.
        backend.data.getAsJsonObject("mantle").addProperty("sm", 0)
        val before = backend.requests.size
        val start = launch(agreed = true)
        waitUntil(20_000, clock = true) { start.opened() == MainActivity::class.java.name }
        assertFalse(MantleManager.isEnabled())
        val requests = backend.requests.drop(before).map { it.path }
        assertTrue("/ad/mantle" in requests)
        assertTrue("/app/update" !in requests)
    }

    @Test
    fun aFailedExtConfigShowsTheRetryDialogAndRetryGoesOn() {
        backend.failing.add("/config/ext")
        val start = launch(agreed = true)
        waitUntil(10_000, clock = true) { start.shown<CommonDialog>() != null }
        // Cleared before the tap, so the retry succeeds and the chain goes on.
        backend.failing.clear()
        start.shown<CommonDialog>()!!.requireView().findViewById<View>(R.id.common_dialog_positive_btn).performClick()
        waitUntil(20_000, clock = true) { start.opened() == MainActivity::class.java.name }
    }

    @Test
    fun deniedPermissionsStillLeadToMainActivity() {
        val start = launch(agreed = true, granted = false)
        waitUntil(20_000, clock = true) { shadowOf(start).lastRequestedPermission != null }
        val asked = shadowOf(start).lastRequestedPermission
        // Every requested permission is denied, with one result per permission.
        start.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        waitUntil(20_000, clock = true) { start.opened() == MainActivity::class.java.name }
    }

    @Test
    fun aLoginTappedAfterAFailedLoginInfoLogsInOnce() {
        backend.failing.add("/user/login-info")
        UserInfoHelper.setCheckedIn(true)
        val start = launch(agreed = true)
        val button = start.findViewById<View>(R.id.btn_login)
        // The login button shows again after login-info fails.
        waitUntil(20_000, clock = true) { backend.requests.any { it.path == "/user/login-info" } && button.visibility == View.VISIBLE }
        backend.failing.clear()
        val before = backend.requests.size
        // The privacy box is checked first; the tap must then log in exactly once.
        start.findViewById<android.widget.CheckBox>(R.id.checkbox_privacy).isChecked = true
        button.performClick()
        waitUntil(20_000, clock = true) { start.opened() == MainActivity::class.java.name }
        assertEquals(1, backend.requests.drop(before).count { it.path == "/user/login" })
    }

    @Test
    fun aFailedStartupWithTheMantleOffGivesTheLoginButtonBack() {
        backend.data.getAsJsonObject("mantle").addProperty("sm", 0)
        // This switch with the mantle off makes the startup fail: the login is sent, the button
        // comes back and nothing opens.
        config.put("shijie", "ttorg_init_cc_enable", "1")
        val start = launch(agreed = true)
        val button = start.findViewById<View>(R.id.btn_login)
        waitUntil(20_000, clock = true) { backend.requests.any { it.path == "/user/login" } && button.visibility == View.VISIBLE }
        assertEquals(null, start.opened())
    }

    @Test
    fun aForcedUpdateStopsTheStartAtItsDialog() {
        backend.data.getAsJsonObject("update").apply { addProperty("versionCode", 999); addProperty("forceUpgrade", true) }
        val start = launch(agreed = true)
        waitUntil(20_000, clock = true) { start.shown<UpdateAppDialog>() != null }
        // Ten seconds of main-looper time pass and the forced dialog still holds the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(null, start.opened())
    }

    @Test
    fun leavingTheStartScreenStopsTheChain() {
        val before = backend.requests.size
        launch(agreed = true)
        controller!!.pause().stop().destroy()
        // Main-looper time, then real time for background answers. No config or app start request
        // may follow the destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(backend.requests.drop(before).none { it.path.startsWith("/config/") || it.path == "/app/start" })
    }

    @Test
    fun withTheSplashOnItShowsAndThenMainActivityOpens() {
        config.put("shijie", "start_splash_show_enable_v1", "1")
        // A stored "started" flag, together with the splash switch, lets the splash show before
        // the main screen.
        app.getSharedPreferences("play_protect", Context.MODE_PRIVATE).edit().putBoolean("started", true).commit()
        val start = launch(agreed = true)
        val splash = start.findViewById<SplashView>(R.id.ad_view)
        waitUntil(20_000, clock = true) { splash.visibility == View.VISIBLE }
        assertEquals(null, start.opened())
        waitUntil(20_000, clock = true) { start.opened() == MainActivity::class.java.name }
    }
}
