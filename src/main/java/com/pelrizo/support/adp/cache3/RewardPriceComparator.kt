/*
 * Sorts reward wrappers so the highest price rank comes first, comparing o2's rank against o1's
 * through compareValues.
 */
package com.pelrizo.support.adp.cache3

import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.adp.reward.model.RewardWrapperModel

class RewardPriceComparator : Comparator<RewardWrapperModel> {
    override fun compare(o1: RewardWrapperModel?, o2: RewardWrapperModel?): Int {
        return compareValues(
            PriceUtil.priceRank(o2?.wrapper?.adInfo?.or),
            PriceUtil.priceRank(o1?.wrapper?.adInfo?.or)
        )
    }

}
