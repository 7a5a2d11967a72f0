/*
 * Bundles a reward wrapper model with optional packageName, actUrl and gid; toString labels it
 * ZaRewardInfoModel.
 */
package com.pelrizo.happlaylet.utils

import com.pelrizo.support.adp.reward.model.RewardWrapperModel

data class RewardInfoModel(
    val packageName: String?,
    val actUrl: String?,
    val gid: String?,
    val rewardModel: RewardWrapperModel
) {
    override fun toString(): String =
        "ZaRewardInfoModel(packageName=$packageName, actUrl=$actUrl, gid=$gid, rewardModel=$rewardModel)"
}
