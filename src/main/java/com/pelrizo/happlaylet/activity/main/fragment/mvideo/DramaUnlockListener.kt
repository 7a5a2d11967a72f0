package com.pelrizo.happlaylet.activity.main.fragment.mvideo

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.djx.model.DJXDrama

/**
 * The feed unlocks nothing itself: a locked episode is declined there, and the drama is watched on in
 * PlayletDetailActivity, which has the reward unlock.
 */
class DramaUnlockListener : IDJXDramaUnlockListener {
    override fun unlockFlowStart(drama: DJXDrama, unlockCallback: IDJXDramaUnlockListener.UnlockCallback, dramaInfo: Map<String?, Any?>?) {
        // Cancelled at once, so a locked episode stays locked in the feed.
        unlockCallback.onCancel()
    }

    override fun showCustomAd(drama: DJXDrama, unlockCallback: IDJXDramaUnlockListener.CustomAdCallback) {
        // Reported as an error, so no custom ad is shown from the feed.
        unlockCallback.onError()
    }

    override fun unlockFlowEnd(drama: DJXDrama, errCode: IDJXDramaUnlockListener.UnlockErrorStatus?, errInfo: Map<String?, Any?>?) {
    }
}
