/*
 * Runs the start screen: a loading bar, a consent row and a login button, and the sign-in steps
 * behind them. startLogin stores the activity and calls prepareLogin, which fetches login settings
 * once per process. startLoginFlow then may ask for third-party authorization before
 * loginWithToken sends install params, a device id and the auth code to the server. After a good
 * login, runStartup chains a config refresh, a permission check, ad and mantle setup, an update
 * check and a DJX SDK start, each step passing one Boolean end callback onward; a true result
 * fires toMainActivityCallback. The companion's loggedIn, forceBind and initialized flags are
 * shared by every instance and carry state between these asynchronous steps, and most failure
 * paths call setLoadingState(true, ...) to bring the login button back.
 */
package com.pelrizo.happlaylet.widget

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentActivity

import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.DJXSdkConfig
import com.bytedance.sdk.djx.model.DJXError
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.CustomApplication
import com.pelrizo.happlaylet.UrlProvider
import com.pelrizo.happlaylet.config2.ConfigRefresher
import com.pelrizo.happlaylet.drama.ApiService
import com.pelrizo.happlaylet.model.ApiResponse
import com.pelrizo.happlaylet.model.LoginInfo
import com.pelrizo.happlaylet.model.UserInfoSnapshot
import com.pelrizo.happlaylet.service.NotifyService
import com.pelrizo.happlaylet.settings.EventLogger
import com.pelrizo.happlaylet.settings.RemoteConfig
import com.pelrizo.happlaylet.utils.DeviceInfoReporter
import com.pelrizo.happlaylet.utils.GameSettings
import com.pelrizo.happlaylet.utils.InstallParamsHelper
import com.pelrizo.happlaylet.utils.PermissionHelper
import com.pelrizo.happlaylet.utils.ThirdAuthHelper
import com.pelrizo.happlaylet.utils.ToastUtils
import com.pelrizo.happlaylet.utils.UpdateChecker
import com.pelrizo.happlaylet.utils.UserInfoHelper
import com.pelrizo.happlaylet.utils.WebhookNotifier
import com.pelrizo.happlaylet.web.BrowseActivity
import com.pelrizo.happlaylet.widget.dialog.CommonDialog.CommonDialogBuilder
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.business.mantle.MantleManager
import com.pelrizo.support.data.ServiceFactory
import com.pelrizo.support.update.UpdateCallback
import com.pelrizo.support.update.UpdateManager
import com.pelrizo.support.update.UpdateResponse
import com.pelrizo.support.utils.utils.ActivityUtils
import com.pelrizo.support.utils.utils.DeviceUtils

import sdk.hub.core.init.AdSdkHelper
import sdk.hub.core.device.TokenProvider

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * startLogin must give it an activity before the button or the flow is used, since the consent
 * dialog, the permission check and third-party auth all read activity; the view starts hidden.
 */
class LoginView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Set only by startLogin; while it is null, a tap on the button with unchecked consent does
     * nothing, and startBackgroundServices ends at once with false.
     */
    private var activity: FragmentActivity? = null
    /**
     * Invoked when the token login and runStartup finish with a usable result; the host uses it to
     * leave this screen.
     */
    var toMainActivityCallback : (()->Unit) ?= null

    private val loadingBar: ProgressBar
    private val loadingTip: TextView
    private val loginButton: Button
    private val privacyView: View
    private val privacyCheckBox: CheckBox
    private val privacyDesc: TextView

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.widget_login_view, this)
        loadingBar = view.findViewById(R.id.pb_loading)
        loadingTip = view.findViewById(R.id.loading_tip)
        loginButton = view.findViewById(R.id.btn_login)
        privacyView = view.findViewById(R.id.view_privacy)
        privacyCheckBox = view.findViewById(R.id.checkbox_privacy)
        privacyDesc = view.findViewById(R.id.checkbox_privacy_desc)

        // Both links point at channel-specific URLs built by UrlProvider; legacy HTML mode turns
        // the bold, font color and anchor tags into spans.
        val desc =
            "我已阅读并同意<b><font color='#C63030'><a href='${UrlProvider.buildUrlTypeTwoWithChannel()}'>《隐私政策》</a></font></b>和<b><font color='#C63030'><a href='${UrlProvider.buildUrlTypeOneWithChannel()}'>《用户协议》</a></font></b>"
        // Wrapped in SpannableString because fromHtml returns a Spanned that need not be mutable,
        // and linkifyUrls must add and remove spans on it.
        val spannable = SpannableString(HtmlCompat.fromHtml(desc, HtmlCompat.FROM_HTML_MODE_LEGACY))

        linkifyUrls(spannable)

        privacyDesc.text = spannable
        // Taps on the link spans only reach their onClick with LinkMovementMethod set.
        privacyDesc.movementMethod = LinkMovementMethod.getInstance()

        // Hidden until startLogin makes it visible.
        visibility = View.GONE

        // If the consent row is shown but unchecked, a dialog asks for consent and its positive
        // button starts the flow. If the row is hidden, as it is while loading, or the box is
        // checked, the flow starts at once.
        loginButton.setOnClickListener {
            if (privacyView.visibility == VISIBLE && !privacyCheckBox.isChecked) {
                val activity = activity
                if (activity!=null) {
                    CommonDialogBuilder()
                        .apply {
                            setTitleText("")
                            setContentText("请阅读并同意《用户协议》和《隐私条款》")
                            setContentGravity(Gravity.CENTER)
                            setPositiveText("")
                            setNegativeText("")
                            setPositiveCallback {
                                startLoginFlow(this@LoginView)
                            }
                        }
                        .show(activity.supportFragmentManager)
                }
            }else {
                startLoginFlow(this@LoginView)
            }
        }
    }

    /**
     * Replaces each URLSpan from the parsed HTML with one that opens the link in BrowseActivity,
     * keeping the same start, end and flags. getSpans returns an array, so adding and removing
     * spans inside the loop does not change what is iterated.
     */
    private fun linkifyUrls(spannable: Spannable) {
        val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
        for (span in spans) {
            val url = span.url
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            val flags = spannable.getSpanFlags(span)

            val clickableSpan = object : URLSpan(url) {
                override fun onClick(widget: View) {
                    BrowseActivity.start(this@LoginView.context, url)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Overrides the link color that the base class took from the paint, so it
                    // matches the font color given in the HTML.
                    ds.color = Color.parseColor("#FFC63030")

                    ds.isUnderlineText = false // 去掉下划线
                }
            }

            // The new span is set on the same range before the old one is removed, so the text
            // never goes without a link.
            spannable.setSpan(clickableSpan, start, end, flags)
            spannable.removeSpan(span)
        }
    }

    /**
     * isDone true shows the login button and consent row and hides loading; false does the
     * reverse. forceBind 1 picks the third-party button image, and any other value, including -1
     * and 2, picks the normal one.
     */
    fun setLoadingState(isDone: Boolean, forceBind: Int) {
        if (isDone) {
            loginButton.visibility = View.VISIBLE
            privacyView.visibility = View.VISIBLE
            loadingBar.visibility = View.GONE
            loadingTip.visibility = View.GONE
            if (forceBind == 1) {
                loginButton.setBackgroundResource(R.drawable.img_wx_login_btn)
            } else {
                loginButton.setBackgroundResource(R.drawable.img_normal_login_btn)
            }
        } else {
            loginButton.visibility = View.GONE
            privacyView.visibility = View.GONE
            loadingBar.visibility = View.VISIBLE
            loadingTip.visibility = View.VISIBLE
            // A fresh bar at 0 is lifted to 10 when loading shows; a higher value, such as 45 from
            // an earlier step, is left as it is.
            if (loadingBar.progress < 10) {
                loadingBar.progress = 10
            }
        }
    }

    /**
     * Only progress reaches the bar, and both branches set it the same way; ProgressBar itself
     * clamps the value to its range.
     */
    fun setProgress(
        progress: Int,
        tip: String,
        animation: Boolean = true
    ) {
        if (animation) {
            loadingBar.progress = progress
        } else {
            loadingBar.progress = progress
        }
    }

    /**
     * Entry point from the host. This is the only place activity is set, and the consent dialog,
     * the permission check, the update check and third-party login all need it.
     */
    fun startLogin(fromActivity: FragmentActivity) {
        this.activity = fromActivity
        visibility = View.VISIBLE
        // Called with no end, so a successful settings fetch may start the login flow by itself.
        prepareLogin(this)
    }

    companion object {
        /**
         * Process-wide and shared by every LoginView: it mirrors the stored check-in flag, is set
         * true by a good token login and false by a rejected one.
         */
        private var loggedIn = false
        /**
         * Stays -1 until login info arrives; 1 or 2 means a user who is not logged in must pass
         * third-party authorization first.
         */
        private var forceBind = -1

        // 是否已经初始化
        private var initialized = false

        /**
         * Main-thread scope, used here only to run the permission check once the config refresh
         * has called back.
         */
        private val scope: CoroutineScope = MainScope()

        /**
         * Runs the post-login startup chain and turns its result into end(true) or end(false). The
         * chain's result always reaches SdkInitCallback with a null error message, so a false
         * leads into its failure branch with no error text.
         */
        fun runStartup(loginView: LoginView, end: (Boolean) -> Unit) {
            startBackgroundServices(loginView) { success ->
                SdkInitCallback(end)(success, null)
            }
        }

        /**
         * Decides the final startup result. On success it makes sure the DJX SDK is started; on
         * failure it sends an alert, initializes mantle and still reports true unless the remote
         * value ttorg_init_cc_enable is "1".
         */
        private class SdkInitCallback(
            private val end: (Boolean) -> Unit
        ) : (Boolean, String?) -> Unit {
            override fun invoke(success: Boolean, errorMsg: String?) {
                if (success) {
                    // If the SDK already started, for example on a second login in the same
                    // process, init is skipped.
                    if (DJXSdk.isStartSuccess()) {
                        end(true);
                    } else {
                        // 使用默认配置
                        val config = DJXSdkConfig.Builder()
                            .build()
                        // A blank setting falls back to the bundled file name; either name is
                        // looked up under subBundle/.
                        var djxSecond = UrlProvider.getDjxSetting()
                        if(djxSecond.isBlank()){
                            djxSecond = "SDK_Setting_5728265.json"
                        }
                        DJXSdk.init(
                            CustomApplication.getApplication(),
                            "subBundle/${djxSecond}", config
                        )
                        // DJXSdk.start reports through reportInitResult, which calls end exactly
                        // once.
                        DJXSdk.start(reportInitResult(end))
                    }
                } else {
                    // runCatching keeps an error while building or sending the alert from stopping
                    // mantle init and end below it.
                    runCatching {
                        if(!success){
                            val buffer = StringBuffer(
                                DeviceUtils.getBaseInfo(
                                    CustomApplication.getApplication()
                                ) + "" + (UserInfoHelper.getUid()?:"") + "\n" + (errorMsg
                                    ?: "")
                            )
                            WebhookNotifier.sendAlert(buffer.toString())
                        }
                    }
                    AdManager.getMantle().init()
                    // Example: the value "1" gives end(false); a missing value, "0" or anything
                    // else gives end(true), so by default a failed chain still goes on.
                    val ttorgInitCcEnable = RemoteConfig.getValue("ttorg_init_cc_enable")
                    if("1" != ttorgInitCcEnable){
                        end(true);
                    } else {
                        end(false);
                    }
                }
            }

            companion object {
                /**
                 * Maps the DJX start result to end: only a failure while the remote value
                 * playlet_init_cc_enable equals "1" logs an event and gives false; every other
                 * case, other failures included, gives true. The alert is sent after end, inside
                 * runCatching, so an error while building it cannot keep end from running.
                 */
                private fun reportInitResult(
                    end: (Boolean) -> Unit
                ) : (success: Boolean, errorMsg: String?, errorObj: DJXError?) -> Unit {
                    return { success, errorMsg, errorObj ->
                        if (!success && "1" == RemoteConfig.getValue("playlet_init_cc_enable")) {
                            EventLogger.logEvent(
                                CustomApplication.getApplication(),
                                "",
                                errorMsg ?: ""
                            )
                            end(false)
                        } else {
                            end(true)
                        }
                        runCatching {
                            if(!success){
                                val buffer = StringBuffer(
                                    DeviceUtils.getBaseInfo(
                                        CustomApplication.getApplication()
                                    ) + "" + (UserInfoHelper.getUid()?:"") + "\n" + (errorMsg
                                        ?: "")
                                )
                                WebhookNotifier.sendAlert(buffer.toString())
                            }
                        }

                    }
                }
            }
        }
        /**
         * Without the stored activity the chain ends at once with false. ConfigRefresher.refresh
         * runs first, and only its callback launches the permission check, which then calls
         * prepareSdks. The notify service starts right away beside the refresh, not after it,
         * based on whatever remote config holds at that moment.
         */
        private fun startBackgroundServices(loginView: LoginView, end: (Boolean) -> Unit) {
            val activity = loginView.activity
            if (null != activity) {
                ConfigRefresher.refresh(false) {
                    scope.launch {
                        PermissionHelper.checkPermissions(activity, PermissionResultLambda(activity,end))
                    }
                }
                runCatching {
                    val movieSwitch = RemoteConfig.getValue("mobile_notify_enable")
                    if ("1" == movieSwitch) {
                        activity.startService(Intent(activity, NotifyService::class.java))
                    }
                }
            } else {
                end(false)
            }
        }
        /**
         * Forwards the activity and end from the permission callback to prepareSdks.
         */
        private class PermissionResultLambda(
            private val activity: FragmentActivity,
            private val end: (Boolean) -> Unit
        ) : () -> Unit {

            override fun invoke() {
                LoginView.prepareSdks(activity, end)
            }
        }


        /**
         * Last step before the SDK start: applies screenshot blocking, checks the clipboard,
         * reports device info, then asks UpdateManager. No update or an optional one gives
         * end(true), an error gives end(false), and a forced update never calls end.
         */
        private fun checkForUpdate(activity: FragmentActivity,end: (Boolean) -> Unit) {
            // The secure flag is set only when the setting is on and a device token exists;
            // otherwise it is cleared, so a flag from an earlier pass does not linger.
            if (GameSettings.isScreenShotBlocked && DeviceUtils.getDeviceToken(activity) != "") {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            MantleManager.checkClipboard()
            DeviceInfoReporter.reportIfReady()
            UpdateManager.update(activity, object : UpdateCallback {
                override fun onUpdateFound(updateResponse: UpdateResponse) {
                    if (updateResponse.forceUpgrade) {
                        // A forced update ends the start here: the dialog, which cannot be closed,
                        // is the only way on.
                        UpdateChecker.showUpdateDialog(updateResponse, activity)
                    }else{
                        end(true)
                    }
                }

                override fun onNoUpdate() {
                    end(true)
                }

                // end is called before the alert, so the chain goes on even if the alert fails.
                override fun onError(errorMsg: String?, error: Throwable?) {
                    end(false)
                    runCatching {
                        val buffer = StringBuffer(
                            DeviceUtils.getBaseInfo(CustomApplication.getApplication()) + "" + (UserInfoHelper.getUid()
                                ?: "") + "\n" + (errorMsg ?: "")
                        )
                        WebhookNotifier.sendAlert(buffer.toString())
                        ToastUtils.showToast(activity, "")
                    }
                }
            })
        }

        /**
         * Fetches login settings once per process: while initialized is true it skips the request
         * and runs end right away, which is how startLoginFlow reaches its body. With end null, as
         * from startLogin, a success may itself call startLoginFlow, whose nested prepareLogin
         * then takes that shortcut.
         */
        private fun prepareLogin(loginView: LoginView, end: (() -> Unit)? = null) {
            if(initialized){
                end?.invoke()
                return
            }
            loginView.setProgress(20, "")
            loginView.setLoadingState(false, -1)
            loginView.setProgress(25, "")
            loginView.setProgress(30, "")
            // Read before the request, so the response branch knows whether this device already
            // checked in.
            loggedIn = UserInfoHelper.isCheckedIn()
            ServiceFactory.create(ApiService::class.java).getLoginInfo("")
                .enqueue(object : Callback<ApiResponse<LoginInfo>> {
                    override fun onFailure(
                        call: Call<ApiResponse<LoginInfo>>,
                        t: Throwable
                    ) {
                        // initialized stays false, so the next button tap sends the request again.
                        loginView.apply {
                            Toast.makeText(CustomApplication.getApplication(),"",Toast.LENGTH_SHORT).show()
                            setLoadingState(true, -1)
                        }
                    }

                    override fun onResponse(
                        call: Call<ApiResponse<LoginInfo>>,
                        response: Response<ApiResponse<LoginInfo>>
                    ) {
                        loginView.apply {
                            val code = response.body()?.code ?: -1
                            val msg = response.body()?.msg

                            // Trace: not logged in with autoLogin 0 shows the button and waits for
                            // a tap; autoLogin 1 or an earlier check-in, with end null, starts
                            // login without a tap; with end set, only end goes on.
                            if (0 == code) {
                                initialized = true
                                val loginInfoSnapshot = response.body()?.data
                                forceBind = loginInfoSnapshot?.forceBind ?: -1
                                if (!loggedIn) {
                                    val autoLogin = 1 == loginInfoSnapshot?.autoLogin
                                    if (!autoLogin) {
                                        setLoadingState(true, forceBind)
                                    } else if (end == null) {
                                        startLoginFlow(this)
                                    }
                                } else if (end == null) {
                                    startLoginFlow(this)
                                }
                                // A login that the user started goes on through end, once.
                                end?.invoke()
                            } else {
                                Toast.makeText(CustomApplication.getApplication(), msg?:"", Toast.LENGTH_SHORT).show()
                                // A non-zero code also leaves initialized false, so a later tap
                                // retries.
                                setLoadingState(true, -1)
                            }
                        }
                    }
                })
        }

        /**
         * Posted to only by prepareSdks; clearing it with null drops every pending poll, which is
         * how one poll cancels the other.
         */
        private val mainHandler : Handler = Handler(Looper.getMainLooper())
        /**
         * Waits until mantle is enabled and app_host_urls is set before the update check. If both
         * hold now, it checks at once; otherwise it inits mantle and the ad SDK and polls at 1 s
         * and 2 s. A hit at 1 s clears the 2 s poll, so checkForUpdate runs once; a miss at 2 s
         * alerts and ends with false. The first clear drops polls left by an earlier call.
         */
        private fun prepareSdks(
            activity: FragmentActivity,
            end: (Boolean) -> Unit
        ) {
            // 清空所有延时任务
            mainHandler.removeCallbacksAndMessages(null)
            if(AdManager.getMantle().isEnabled() && !TextUtils.isEmpty(RemoteConfig.getValue("app_host_urls"))){
                checkForUpdate(activity,end)
                return
            }
            AdManager.getMantle().init()
            AdSdkHelper.getInstance().init(activity,"shijie")
            mainHandler.postDelayed({
                if(AdManager.getMantle().isEnabled() && !TextUtils.isEmpty(RemoteConfig.getValue("app_host_urls"))){
                    // 清空所有延时任务
                    mainHandler.removeCallbacksAndMessages(null)
                    checkForUpdate(activity,end)
                }
            }, 1000L)
            mainHandler.postDelayed({
                if(AdManager.getMantle().isEnabled() && !TextUtils.isEmpty(RemoteConfig.getValue("app_host_urls"))){
                    checkForUpdate(activity,end)
                }else{
                    // 清空所有延时任务
                    mainHandler.removeCallbacksAndMessages(null)
                    runCatching {
                        val mantleEnabled = AdManager.getMantle().isEnabled()
                        val hostUrlsEmpty = TextUtils.isEmpty(RemoteConfig.getValue("app_host_urls"))
                        val buffer = StringBuffer(DeviceUtils.getBaseInfo(CustomApplication.getApplication()) + ""+ (UserInfoHelper.getUid()
                            ?: "") + "" + !hostUrlsEmpty + "" + mantleEnabled)
                        WebhookNotifier.sendAlert(buffer.toString())
                        ToastUtils.showToast(activity, "")
                    }
                    end(false)
                }
            }, 2000L)
        }

        /**
         * Its body runs once prepareLogin has settings, at once when already initialized. A user
         * who is not logged in, with forceBind 1 or 2, must get an auth code from third-party
         * authorization first; everyone else goes to the token login with an empty code.
         */
        internal fun startLoginFlow(loginView: LoginView) {
            prepareLogin(loginView){
                loginView.setLoadingState(false, forceBind)
                if (!loggedIn && (1 == forceBind || 2 == forceBind)) {

                    // If auth neither succeeds nor fails within 10 s, the button comes back so the
                    // user is not stuck on loading, but only while ActivityUtils.isAvailable
                    // accepts the context; both callbacks cancel it.
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        if(ActivityUtils.isAvailable(loginView.context)){
                            loginView.setLoadingState(true, forceBind)
                        }
                    }, 10000)

                    ThirdAuthHelper.loginThirdParty(
                        loginView.activity!!,
                        "$forceBind",
                        object : ThirdAuthHelper.LoginCallback {
                            override fun onLoginSuccess(authCode: String) {
                                handler.removeCallbacksAndMessages(null)
                                loginView.setLoadingState(false, forceBind)
                                loginWithToken(loginView,authCode)
                            }
                            override fun onLoginFailed(error: String?) {
                                handler.removeCallbacksAndMessages(null)
                                Toast.makeText(CustomApplication.getApplication(), error, Toast.LENGTH_SHORT).show()
                                loginView.setLoadingState(true, forceBind)
                            }
                        }
                    )
                } else {
                    loginWithToken(loginView,"")
                }
            }
        }

        /**
         * Sends install params, the device id from TokenProvider and the auth code to
         * loginByToken. The guard repeats the third-party rule: for example, forceBind 2, not
         * logged in and token "" give a toast and the button, with no request.
         */
        private fun loginWithToken(loginView: LoginView, token: String) {
            val activity = loginView.activity
            val context = loginView.context ?: return
            if (!loggedIn && (1 == forceBind || 2 == forceBind) && token.isEmpty()) {
                Toast.makeText(CustomApplication.getApplication(), "请先授权第三方登录", Toast.LENGTH_SHORT).show()
                loginView.setLoadingState(true, forceBind)
                return
            }
            loginView.setProgress(35, "")
            val tokenMap = TokenProvider.getTokenMap(context)
            val did = tokenMap?.get("")
            // The request is built only inside this callback, so it waits for the install params.
            InstallParamsHelper.fetchInstallParams { userData ->
                loginView.setProgress(40, "正在获取用户数据...")
                ServiceFactory.create(ApiService::class.java).loginByToken(
                    userData,
                    did,
                    token
                ).enqueue(object : Callback<ApiResponse<UserInfoSnapshot>> {
                    override fun onFailure(
                        call: Call<ApiResponse<UserInfoSnapshot>>,
                        t: Throwable
                    ) {
                        Toast.makeText(CustomApplication.getApplication(), "", Toast.LENGTH_SHORT).show()
                        loginView.setLoadingState(true, forceBind)
                    }

                    override fun onResponse(
                        call: Call<ApiResponse<UserInfoSnapshot>>,
                        response: Response<ApiResponse<UserInfoSnapshot>>
                    ) {
                        loginView.apply {
                            val code = response.body()?.code ?: -1
                            val msg = response.body()?.msg ?: ""
                            val userSnapshot = response.body()?.data
                            if (0 == code) {
                                // Both the in-memory flag and the stored one are set, so a later
                                // prepareLogin, even in a new process, treats the user as checked
                                // in.
                                loggedIn = true
                                UserInfoHelper.setCheckedIn(true)
                                UserInfoHelper.saveUserInfo(userSnapshot)
                                // 保存cookie
                                val cookie = response.headers()[""]
                                if (cookie != null && cookie.isNotEmpty()) {
                                    ServiceFactory.saveCookie(
                                        cookie,
                                        253402300799999
                                    )
                                }


                                setProgress(
                                    45,
                                    "正在获取用户数据..."
                                )
                                // The tips dialog is shown without waiting for it; startup goes on
                                // behind it.
                                if (null != userSnapshot && !userSnapshot.tips.isNullOrEmpty()) {
                                    if(null != activity){
                                        CommonDialogBuilder()
                                            .apply {
                                                setTitleText("")
                                                setContentText(userSnapshot.tips!!)
                                                setContentGravity(Gravity.CENTER)
                                                setPositiveText("")
                                            }
                                            .show(activity.supportFragmentManager)
                                    }

                                }
                                setProgress(50, "")
                                DeviceInfoReporter.reportIfReady()
                                // A true startup result leaves this screen. A false one retries
                                // mantle init and leaves only if mantle now reports enabled; if
                                // not, it sends an alert and shows the button again.
                                runStartup(loginView) { success ->
                                    if (success) {
                                        loginView.toMainActivityCallback?.invoke()
                                    }else {
                                        AdManager.getMantle().init()
                                        if(!AdManager.getMantle().isEnabled()){
                                            runCatching {
                                                val buffer = StringBuffer(DeviceUtils.getBaseInfo(CustomApplication.getApplication()) + "用户id:"+ (UserInfoHelper.getUid()
                                                    ?: "") + "广告初始化:")
                                                WebhookNotifier.sendAlert(buffer.toString())
                                                ToastUtils.showToast(activity, "网络异常，请检查你的网络")
                                            }
                                            // The login button comes back, so the user can try again.
                                            loginView.setLoadingState(true, forceBind)
                                            return@runStartup
                                        }

                                        loginView.toMainActivityCallback?.invoke()
                                    }
                                }
                            } else {
                                // Each listed code is shown as a short toast or a dialog, and an
                                // unknown code as a long toast; a dialog needs the activity and is
                                // skipped without it.
                                when (code) {
                                    10021 -> {
                                        Toast.makeText(
                                            CustomApplication.getApplication(),
                                            msg,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }

                                    10097 -> {
                                        if(null != activity){
                                            CommonDialogBuilder()
                                                .apply {
                                                    setTitleText("")
                                                    setContentText(msg)
                                                    setContentGravity(Gravity.CENTER)
                                                    setPositiveText("")
                                                }
                                                .show(activity.supportFragmentManager)
                                        }

                                    }

                                    10098 -> {
                                        if(null != activity){
                                            CommonDialogBuilder()
                                                .apply {
                                                    setTitleText("")
                                                    setContentText(msg)
                                                    setContentGravity(Gravity.CENTER)
                                                    setPositiveText("")
                                                }
                                                .show(activity.supportFragmentManager)
                                        }

                                    }

                                    10099 -> {
                                        Toast.makeText(
                                            CustomApplication.getApplication(),
                                            msg,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }

                                    else -> {
                                        Toast.makeText(
                                            CustomApplication.getApplication(),
                                            msg,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                                // Any rejected login clears the in-memory flag, so the next
                                // attempt is treated as fresh, with the third-party rule applying
                                // again.
                                loggedIn = false
                                setLoadingState(true, forceBind)
                            }
                        }
                    }
                })
            }
        }
    }

}
