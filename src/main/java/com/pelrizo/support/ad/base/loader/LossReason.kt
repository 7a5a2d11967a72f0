package com.pelrizo.support.ad.base.loader

enum class LossReason(val code: Int) {
    /**
     * Passed with a loss through BiddingAdInfo.reportLoss.
     */
    LOW_PRICE(1),
    NO_DATA(2)
}
