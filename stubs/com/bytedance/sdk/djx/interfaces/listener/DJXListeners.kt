// Part of the drama SDK stand-in (see DJXSdk): the listeners the app hands to the player.
package com.bytedance.sdk.djx.interfaces.listener

import com.bytedance.sdk.djx.DJXRewardAdResult
import com.bytedance.sdk.djx.model.DJXDrama

/**
 * Told of the player's page changes (params "unlock_index": the episode now playing) and of play, pause,
 * continue and completion.
 */
interface IDJXDramaListener {
    fun onDJXPageChange(pageIndex: Int, params: Map<String?, Any?>?) {}

    fun onDJXVideoPlay(params: Map<String?, Any?>?) {}

    fun onDJXVideoPause(params: Map<String?, Any?>?) {}

    fun onDJXVideoContinue(params: Map<String?, Any?>?) {}

    fun onDJXVideoCompletion(params: Map<String?, Any?>?) {}
}

/**
 * The app's own unlock flow: [unlockFlowStart] when a locked episode is reached, [showCustomAd] once the user
 * chose to unlock, [unlockFlowEnd] when the flow ends (a null status when the episode was unlocked).
 */
interface IDJXDramaUnlockListener {
    fun unlockFlowStart(drama: DJXDrama, unlockCallback: UnlockCallback, dramaInfo: Map<String?, Any?>?)

    fun showCustomAd(drama: DJXDrama, unlockCallback: CustomAdCallback)

    fun unlockFlowEnd(drama: DJXDrama, errCode: UnlockErrorStatus?, errInfo: Map<String?, Any?>?)

    interface UnlockCallback {
        fun onStartUnlock()

        fun onCancel()
    }

    interface CustomAdCallback {
        fun onShow(cpm: String)

        fun onRewardVerify(result: DJXRewardAdResult)

        fun onError()
    }

    enum class UnlockErrorStatus { USER_CANCEL }
}

interface IDJXDrawListener

interface IDJXAdListener
