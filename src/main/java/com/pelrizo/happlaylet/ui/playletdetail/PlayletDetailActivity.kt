/*
 * Hosts a full-screen short-drama player built from the DJX SDK drama-detail widget, with a top
 * bar that shows the user's red-coupon count and a withdraw button. A caller passes the drama and
 * entry source through static companion fields in start, and the play position through an intent
 * extra. init reads both, builds the widget and places its fragment in the container. Locked
 * episodes go through UnlockListener: unlockFlowStart builds a DeblockingDialog, whose receive
 * action asks the SDK to begin unlocking. showCustomAd then plays a reward ad and claims a server
 * reward, and unlockFlowEnd restores error reporting and, on cancel, the last page.
 */
package com.pelrizo.happlaylet.ui.playletdetail

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.bytedance.sdk.djx.DJXRewardAdResult
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.photomohen.shijie.R
import com.pelrizo.happlaylet.activity.BaseActivity
import com.pelrizo.happlaylet.activity.main.fragment.mvideo.DramaDetailParams
import com.pelrizo.happlaylet.activity.main.fragment.mvideo.DramaListenerProxy
import com.pelrizo.happlaylet.drama.ApiReward
import com.pelrizo.happlaylet.model.UserInfo
import com.pelrizo.happlaylet.settings.RemoteConfig
import com.pelrizo.happlaylet.ui.withdraw.WithdrawActivity
import com.pelrizo.happlaylet.utils.DeblockFeedCooldown
import com.pelrizo.happlaylet.utils.ErrorReportManager
import com.pelrizo.happlaylet.utils.InterstitialAdManager
import com.pelrizo.happlaylet.utils.RewardAdController
import com.pelrizo.happlaylet.utils.ToastUtils
import com.pelrizo.happlaylet.utils.UpdateListener
import com.pelrizo.happlaylet.utils.UserInfoHelper
import com.pelrizo.happlaylet.widget.dialog.DeblockingDialog
import com.pelrizo.happlaylet.widget.dialog.RewardCoinDialog
import com.pelrizo.support.ad.base.AdPlatform
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.adp.reward.RewardAdManager
import com.pelrizo.support.data.ServiceFactory
import com.pelrizo.support.utils.utils.ActivityUtils
import com.pelrizo.support.utils.utils.StatusBarUtil
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.random.Random
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

/**
 * 短剧详情播放
 */
class PlayletDetailActivity: BaseActivity() {
    private lateinit var containTopView: FrameLayout
    private lateinit var numCountView: TextView
    private lateinit var withDrawView: TextView
    private lateinit var userUpdateInvoke: UpdateListener
    /**
     * Null until createDramaWidget finds a shared drama, so callers go through the null-safe
     * getWidget.
     */
    private var widget: IDJXWidget? = null
    private var drama : DJXDrama? = null
    private var playDuration = 0
    /**
     * At construction drama is still null, so this starts at 1. createDramaWidget resets it from
     * the real drama, and page changes update it.
     */
    private var currentIndex = drama?.index ?: 1


    /**
     * The drama and entry source live in static fields rather than the intent, so they outlive the
     * activity and are overwritten by each start call.
     */
    companion object {
        private var sharedDrama : DJXDrama? = null
        private var enterFrom : DJXWidgetDramaDetailParams.DJXDramaEnterFrom = DJXWidgetDramaDetailParams.DJXDramaEnterFrom.DEFAULT

        /**
         * Both static fields must be set before startActivity, because init reads them when the
         * new activity starts. A second start before that overwrites what the first one stored.
         */
        fun start(context: Context,
                  drama: DJXDrama,
                  enterFrom: DJXWidgetDramaDetailParams.DJXDramaEnterFrom = DJXWidgetDramaDetailParams.DJXDramaEnterFrom.DEFAULT,
                  playDuration : Int = 0){
            setEnterFrom(enterFrom)
            setSharedDrama(drama)
            context.startActivity(Intent(context, PlayletDetailActivity::class.java).apply {
                // Read back in init before the widget is built, so the player resumes at this
                // position (0 means from the start).
                putExtra("key_drama_play_duration", playDuration)
            })
        }

        private fun setEnterFrom(enterFrom: DJXWidgetDramaDetailParams.DJXDramaEnterFrom){
            PlayletDetailActivity.enterFrom = enterFrom
        }

        private fun setSharedDrama(drama: DJXDrama){
            sharedDrama = drama
        }
    }

    /**
     * Builds the SDK config with a custom-ad unlock mode and the built-in reward dialog hidden.
     * This leaves unlocking to UnlockListener and the app's own dialogs. The widget is created
     * only when a shared drama exists.
     */
    private fun createDramaWidget(){
        val config: DJXDramaDetailConfig =
            DJXDramaDetailConfig.obtain(DJXDramaUnlockAdMode.MODE_SPECIFIC, 3, 
                DramaDetailParams(UnlockListener(this)))
            .hideRewardDialog(true)
            .listener(DramaListenerProxy(object :IDJXDramaListener{
                // Records the SDK's unlock index so a cancelled unlock can return to it. If the
                // key is missing or not an Int, the cast throws, runCatching swallows it, and the
                // previous index stays.
                override fun onDJXPageChange(pageIndex: Int, params: Map<String?, Any?>?) {
                    if (params != null) {
                        runCatching {
                            setCurrentIndex(params["unlock_index"] as Int)
                        }
                    }
                }

                override fun onDJXVideoCompletion(params: Map<String?, Any?>?) {
                   // The screen-on flag is added while playing or continuing and cleared on pause
                   // or completion, so the display can sleep once playback stops.
                   runCatching { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
                   lifecycleScope.launch(CoroutineExceptionHandler { _, _ -> }) {
                   }
                }

                override fun onDJXVideoContinue(params: Map<String?, Any?>?) {
                    super.onDJXVideoContinue(params)
                    runCatching { window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
                }

                override fun onDJXVideoPause(params: Map<String?, Any?>?) {
                    super.onDJXVideoPause(params)
                    runCatching { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
                }

                override fun onDJXVideoPlay(params: Map<String?, Any?>?) {
                    super.onDJXVideoPlay(params)
                    runCatching { window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
                }


            }))
        drama = sharedDrama
        // Without a drama the index falls back to 1, the widget stays null, and init attaches no
        // fragment.
        currentIndex = drama?.index ?: 1
        if(drama != null){
            widget = DJXSdk.factory()
                .createDramaDetail(
                    DJXWidgetDramaDetailParams
                        .obtain(drama!!.id, drama!!.index, config)
                        .currentDuration(playDuration.toLong())
                        .fromGid("-1")
                        .from(enterFrom)
                )
        }
    }

    /**
     * Bridges the SDK unlock flow to the app's dialog and reward-ad code. The SDK calls it in this
     * order: unlockFlowStart, then showCustomAd once the user accepts, then unlockFlowEnd.
     */
    class UnlockListener(private val activity: PlayletDetailActivity): IDJXDramaUnlockListener{
        /**
         * Set in unlockFlowStart; read by showCustomAd and UnlockExceptionHandler to switch
         * between loading and ready states.
         */
        var dialog: DeblockingDialog?= null
            private set
        override fun showCustomAd(
            drama: DJXDrama,
            unlockCallback: IDJXDramaUnlockListener.CustomAdCallback
        ) {
           // Any exception not caught below, such as a failing reward request, goes to
           // UnlockExceptionHandler. That handler reports the error to the SDK and resets the
           // dialog.
           activity.lifecycleScope.launch(UnlockExceptionHandler(unlockCallback, activity, this@UnlockListener)) {
              dialog?.showLoadingState()

               //获取ecpm范围
               try {
                   val topInfo = RewardAdManager.getTopWrapperAdInfo()
                   // For the PANGlE slot, the price comes from the top wrapper ad info, with an
                   // empty string if it is null.
                   val unlockEcpm = if(topInfo?.adSlot == AdPlatform.PANGlE.value){
                       val ecpmPrice =  topInfo.or?: ""
                       PriceUtil.toEcpm(ecpmPrice)
                   }else{
                       // For other slots, a random value is drawn from the remote range. For
                       // "50,80", nextInt gives 50 to 79. For "60", start is 60 and end defaults
                       // to 80. For "90,60", start is not below end, so it resets to 50 to 80.
                       val range = (RemoteConfig.getOnlineParams("playlet_show_ecpm_scope")?.takeIf { it.isNotBlank() } ?: "50,80").split(",")
                       var start  = range[0].toInt()
                       var end = if(range.size > 1) range[1].toInt() else 80
                       if(start >= end){
                           start = 50
                           end = 80
                       }
                       Random.nextInt(start, end)
                   }
                   unlockCallback.onShow("$unlockEcpm")
               }catch (_: Throwable){
                   unlockCallback.onShow("")
               }

              val result = RewardAdController.showRewardAdOf(activity)
               // If the ad fails, the dialog returns to its ready state so the user can retry, and
               // the unlock is not verified.
               if(!result.isSuccess){
                   dialog?.showReadyState()
                   Toast.makeText(activity, result.msg, Toast.LENGTH_SHORT).show()
                   return@launch
               }

               val reward = ServiceFactory.create(ApiReward::class.java).claimReward(3, result.params)
               dialog?.showReadyState()
               // A reward counts only when the response has data and code 0; otherwise the
               // server's message is shown and the episode stays locked.
               if(reward.data == null || reward.code != 0){
                   ToastUtils.show(activity, reward.msg)
               }else{
                   dialog?.dismissAllowingStateLoss()
                   RewardCoinDialog.Launcher.showWithAdFlag(activity,
                       reward.data.amount ?: "",
                       reward.data.zgCoupons,
                       DeblockFeedCooldown.isInCooldown()) {
                       DeblockFeedCooldown.markShown()
                       // The episode unlocks only from this callback, after the coin dialog
                       // finishes. A forced user-info refresh then updates the coupon count.
                       unlockCallback.onRewardVerify(DJXRewardAdResult(true))
                       UserInfoHelper.setForceRefresh(true)
                       UserInfoHelper.fetchUserInfo { }
                   }
                  // This runs right after the coin dialog is launched, not inside its callback.
                  ServiceFactory.create(ApiReward::class.java).syncRewardState(2,2)
               }
           }


        }

        override fun unlockFlowEnd(
            drama: DJXDrama,
            errCode: IDJXDramaUnlockListener.UnlockErrorStatus?,
            errInfo: Map<String?, Any?>?
        ) {
            // Error reporting is paused in unlockFlowStart and resumed here, so it stays off for
            // the whole unlock flow.
            ErrorReportManager.resumeReporting()
            if(errCode == IDJXDramaUnlockListener.UnlockErrorStatus.USER_CANCEL){
                 // On cancel, the player jumps back to the last index recorded by onDJXPageChange
                 // rather than staying on the locked episode.
                 activity.getWidget()?.setCurrentDramaIndex(activity.getCurrentIndex())
            }
        }

        override fun unlockFlowStart(
            drama: DJXDrama,
            unlockCallback: IDJXDramaUnlockListener.UnlockCallback,
            dramaInfo: Map<String?, Any?>?
        ) {
            ErrorReportManager.pauseReporting()
            // The receive and cancel actions close over this flow's callback, so each dialog
            // answers only the unlock that created it.
            dialog = DeblockingDialog.create(activity, ReceiveAction(drama, unlockCallback), CancelAction(drama, unlockCallback))
        }
    }

    private fun showRedCoupons(data : UserInfo?){
        // A null user or a null coupon value leaves the current text unchanged.
        val text = data?.redCoupons
        if(text != null){
            numCountView.text = text
        }
    }

    private fun onWithdrawClick(v: View){
        WithdrawActivity.WithdrawLauncher.start(v.context)
    }

    private fun getWidget() : IDJXWidget?{
        return widget
    }

    private fun getCurrentIndex() = currentIndex

    private fun setCurrentIndex(index: Int){
        this.currentIndex = index
    }

    class ReceiveAction(
        private val drama: DJXDrama,
        private val unlockCallback: IDJXDramaUnlockListener.UnlockCallback) :DeblockingDialog.ReceiveAction{
        override fun action(deblockingDialog: DeblockingDialog) {
            // Tells the SDK to proceed; it then calls showCustomAd with its own custom-ad
            // callback.
            unlockCallback.onStartUnlock()
        }
    }

    class CancelAction(
        private val drama: DJXDrama,
        private val unlockCallback: IDJXDramaUnlockListener.UnlockCallback) : DeblockingDialog.CancelAction{
        override fun action() {
            unlockCallback.onCancel()
        }
    }

    /**
     * Doubles as the coroutine context element for the exception handler key, so it can be passed
     * directly to launch.
     */
    class UnlockExceptionHandler(private val customAdCallback: IDJXDramaUnlockListener.CustomAdCallback, private val activity: PlayletDetailActivity,private val unlockListener: UnlockListener): CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler.Key){
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            customAdCallback.onError()
            // The exception message is shown as is; the dialog is then made ready for another
            // attempt.
            ToastUtils.show(activity, "${exception.message}")
            unlockListener.dialog?.showReadyState()
        }

    }


    override fun init() {
        // Runs first, before the views and player are set up.
        InterstitialAdManager.setPendingShow(true)
        containTopView = findViewById(R.id.top_withdraw)
        numCountView = findViewById(R.id.tv_num)
        withDrawView = findViewById(R.id.tv_withdraw)

        StatusBarUtil.setTranslucentStatus(this, true)
        StatusBarUtil.setStatusBarColor(this, android.graphics.Color.TRANSPARENT);
        StatusBarUtil.setLightContent(this, true)
        StatusBarUtil.applyTopPadding(this, containTopView);

        // Read before createDramaWidget, which uses playDuration as the start position.
        playDuration = intent.getIntExtra("key_drama_play_duration", 0)

        createDramaWidget()
        widget?.let {
            // The widget's fragment replaces whatever is in the container; with no shared drama,
            // nothing is attached.
            supportFragmentManager.beginTransaction().replace(R.id.fl_container, it.fragment).commit()
        }


        userUpdateInvoke = object :UpdateListener{
            override fun update(userInfo: UserInfo) {
                // Listener callbacks can arrive after the activity is closing, so updates are
                // dropped then to avoid touching dead views.
                if(ActivityUtils.isFinishingOrDestroyed(this@PlayletDetailActivity)){
                    return
                }
                showRedCoupons(userInfo)
            }
        }

        withDrawView.setOnClickListener { v-> onWithdrawClick(v) }
        // Registered here and removed in onDestroy, so the helper does not keep a reference to
        // this activity.
        UserInfoHelper.addUpdateListener(userUpdateInvoke)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_playlet_detail
    }

    override fun onDestroy() {
        super.onDestroy()
        UserInfoHelper.removeUpdateListener(userUpdateInvoke)
    }

    override fun onResume() {
        super.onResume()
        // Each return to the screen requests fresh user info, so the coupon count can update
        // through the registered listener.
        UserInfoHelper.fetchUserInfo { }
    }


}
