/*
 * Immutable holder that bundles a PromTaskDetail, a CcInfo and a RewardWrapperModel into one
 * value.
 */
package com.pelrizo.happlaylet.utils

import com.pelrizo.happlaylet.model.CcInfo
import com.pelrizo.happlaylet.model.PromTaskDetail
import com.pelrizo.support.adp.reward.model.RewardWrapperModel

data class ZaCCTranModel(
    val ccEnable: PromTaskDetail,
    val ccInfo: CcInfo,
    val rewardWrapperModel: RewardWrapperModel,
)
