package com.pelrizo.support.ad.business

import android.app.Activity
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.loader.AdLoader
import com.pelrizo.support.ad.base.loader.AdLoaderHolder
import com.pelrizo.support.ad.base.model.AdType

/**
 * The mixed full-screen/reward waterfall of the bid caches: the slots load as reward videos, and bids are
 * settled when the server's config settles the full-screen type by bidding.
 */
class MixWrapperClient(private val context: Activity) : AdLoader<AdLoaderHolder<*, *>> {
    private val rewardLoader = RewardLoader(context)

    override val adType: String?
        get() = AdType.FULL.key.takeIf { AdManager.config()?.bd?.contains(it) == true }

    override fun getContext(): Activity = context

    override fun createAd(data: AdInfo): AdLoaderHolder<*, *>? = rewardLoader.createAd(data)
}
