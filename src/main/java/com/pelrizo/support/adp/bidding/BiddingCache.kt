/*
 * Shared bidding-cache logic. loadAd fetches bid candidates from BidRequestManager, drops any
 * priced below the cheapest cached ad of its slot, and loads the rest through loaders from
 * creatMixWrapperClient. Each loaded ad goes to putWrapper. Cached ads live in adMapData keyed by
 * adSlot, and the top and lowest lookups assume each slot list is sorted from highest to lowest
 * price. Loss is reported for candidates that are underpriced, fail to load or are trimmed, and
 * win is reported when removeCacheAdWithReport takes a cached ad.
 */
package com.pelrizo.support.adp.bidding

import android.content.Context
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.AdPlatform
import com.pelrizo.support.ad.base.BiddingAdInfo
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.ad.base.loader.AdLoader
import com.pelrizo.support.ad.base.loader.LossReason
import com.pelrizo.support.ad.base.wrapper.AdWrapper
import com.pelrizo.support.ad.base.wrapper.ResultAd
import com.pelrizo.support.adp.reward.AdLogReporter

interface BiddingCache<Z:ResultAd<*,*>,T:AdLoader<*>> {
	val context: Context
	val adKey:String?
	val bidConcurrentCount:Int
	val bidBDServeCount:Int
	val bidGTServeCount:Int
	val bidKSServeCount:Int
	val bidTTServeCount:Int
	val supportAdn:String
	val adMapData:MutableMap<String,MutableList<Z>>

	fun creatMixWrapperClient():T

	/**
	 * Keeps the first valueBiddingCC entries and reports a LOW_PRICE loss for the rest. Clearing
	 * the subList view deletes them from rewardList itself: with size 5 and a limit of 2, indices
	 * 2 to 4 are removed and three losses are reported.
	 */
	fun clearOutCache(valueBiddingCC:Int,rewardList:MutableList<Z>){
		if(rewardList.size > valueBiddingCC){
			val needRemoveList = rewardList.subList(valueBiddingCC,rewardList.size)
			needRemoveList.forEach { model->
				val bAd = model.adInfo
				if(bAd is BiddingAdInfo){
					bAd.reportLoss(AdManager.biddingWinner(),LossReason.LOW_PRICE)
				}
			}
			needRemoveList.clear()
		}
	}

	/**
	 * Flattens every slot list into a new list sorted by parsed price, highest first; the slot
	 * lists themselves keep their order.
	 */
	private fun getSortAdList():MutableList<Z> {
		val temp = mutableListOf<Z>()
		adMapData.forEach { model ->
			model.value.forEach {
				temp.add(it)
			}
		}
		if(temp.size > 1) {
			temp.sortWith(object : Comparator<Z> {
				override fun compare(o1: Z, o2: Z): Int {
					return if(PriceUtil.parsePrice(o2.adInfo.or) < PriceUtil.parsePrice(o1.adInfo.or)){
						-1
					}else if(PriceUtil.parsePrice(o2.adInfo.or) > PriceUtil.parsePrice(o1.adInfo.or)){
						1
					}else{
						0
					}
				}
			})
		}
		return temp
	}

	fun getAdWrapper():MutableList<Z>{
		filterCache()
		return getSortAdList()
	}

	private fun getTopBiddingWrapper(adSlot:String?):Z? {
		if(adSlot == null || adSlot.isBlank()){
			return null
		}
		val list = adMapData[adSlot] ?: mutableListOf()
		return if (list.isNotEmpty()){
			list[0]
		}else{
			null
		}
	}

	/**
	 * Gives the cheapest entry only while the slot list stays sorted in descending price order, as
	 * the pool's putWrapper keeps it.
	 */
	private fun getLowestBiddingWrapper(adSlot:String?):Z? {
		if(adSlot == null || adSlot.isBlank()){
			return null
		}
		val list = adMapData[adSlot] ?: mutableListOf()
		return if (list.isNotEmpty()){
			list.last()
		}else{
			null
		}
	}

	/**
	 * A blank supportAdn disables bidding entirely; otherwise expired entries are filtered first
	 * so the price floor in loadBiddingData ignores them.
	 */
	fun loadAd() {
		if(supportAdn.isBlank()){
			return
		}
		filterCache()
		BidRequestManager(
			adKey ?: "",
			bidConcurrentCount,
			bidBDServeCount,
			bidGTServeCount,
			bidKSServeCount,
			bidTTServeCount,
			supportAdn
		).getCompleteBiddingListInfo(context) { biddingList ->
			biddingList?.let {
				for (adInfo in biddingList) {
					loadBiddingData(adInfo)
				}
			}
		}
	}

	/**
	 * A candidate under the slot's cheapest cached price gets a LOW_PRICE loss and is dropped,
	 * unless its slot is KS. Each accepted candidate gets its own loader. A null load result is
	 * logged as a failure and reported as NO_DATA.
	 */
	private fun loadBiddingData(adInfo:AdInfo?) {
		if(adInfo != null){
			val currentOr = PriceUtil.parsePrice(adInfo.or)
			val currentLowestOr = PriceUtil.parsePrice(getLowestBiddingWrapper(adInfo.adSlot)?.adInfo?.or)
			if((currentOr < currentLowestOr)
				&& (adInfo.adSlot != AdPlatform.KS.value)){
				val bAd = adInfo
				if(bAd is BiddingAdInfo){
					bAd.reportLoss(AdManager.biddingWinner(),LossReason.LOW_PRICE)
				}
				return
			}
			val aLoader = creatMixWrapperClient()
			aLoader.loadAds(mutableListOf(adInfo)) {
				it?.let {
					AdLogReporter.reportLog(adInfo, true)
					putWrapper(it)
				} ?: let {
					AdLogReporter.reportLog(adInfo, false)
					val bAd = adInfo
					if(bAd is BiddingAdInfo){
						bAd.reportLoss(AdManager.biddingWinner(),LossReason.NO_DATA)
					}
				}
			}
		}
	}

	/**
	 * Reports the win with the given adInfo and removes topModel from whichever slot list holds
	 * it.
	 */
	fun removeCacheAdWithReport(topModel:Z,adInfo: AdInfo?) {
		adMapData.forEach { model ->
			if(model.value.contains(topModel)){
				val bAd = topModel.adInfo
				if(bAd is BiddingAdInfo){
					bAd.reportWin(adInfo)
				}
				model.value.remove(topModel)
			}
		}
	}

	/**
	 * Only reports a LOW_PRICE loss when the ad does not beat the slot's top cached price; it
	 * neither caches nor discards the ad.
	 */
	fun bidServeReportPP(adInfo: AdInfo){
		val currentOr = PriceUtil.parsePrice(adInfo.or)
		val currentHighestOr = PriceUtil.parsePrice(getTopBiddingWrapper(adInfo.adSlot)?.adInfo?.or)
		if((currentOr <= currentHighestOr)){
			val bAd = adInfo
			if(bAd is BiddingAdInfo){
				bAd.reportLoss(AdManager.biddingWinner(),LossReason.LOW_PRICE)
			}
			return
		}
	}

	fun putWrapper(wrapper:AdWrapper)
	fun filterCache()
}
