package com.pelrizo.happlaylet.task

import androidx.fragment.app.FragmentActivity
import com.pelrizo.happlaylet.utils.AdRewardResult
import com.pelrizo.happlaylet.utils.RewardAdController
import com.pelrizo.support.adp.reward.RewardAdManager

/**
 * The reward video of the order incentive: the best cached one.
 */
object RewardWrapperLookup {
    /**
     * True when any enabled cached wrapper is still valid. It only checks the cache and loads
     * nothing.
     */
    fun hasTargetReward(): Boolean = RewardAdManager.getAllWrapperModel().any { it.enable && it.wrapper.isValid() }

    /**
     * Does not check hasTargetReward first; it shows whatever RewardAdController picks.
     */
    suspend fun showTargetReward(activity: FragmentActivity): AdRewardResult = RewardAdController.showRewardAdOf(activity)
}
