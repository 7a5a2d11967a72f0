package com.pelrizo.support.ad.base

import android.content.Context
import com.pelrizo.support.ad.base.loader.LossReason

/**
 * A slot that bids for its price before it loads.
 */
interface BiddingAdInfo {
    fun hasBidResult(): Boolean

    fun setCompetitor(ad: AdInfo?)

    fun attachContext(ctx: Context?)

    fun requestBid(result: (AdInfo?) -> Unit)

    fun reportWin(winner: AdInfo?)

    /**
     * The losing slot reports the winner, which may be null, and the reason it lost.
     */
    fun reportLoss(winner: AdInfo?, reason: LossReason)
}
