/*
 * Interstitial form of the bidding cache: it supplies InterstitialLoader instances, bid counts
 * from config and the per-slot storage. putWrapper drops invalid entries and optionally runs the
 * served-price loss check. It then stores the new ad and re-sorts and trims every slot.
 */
package com.pelrizo.support.adp.cache

import android.app.Activity
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.AdPlatform
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.ad.base.model.AdType
import com.pelrizo.support.ad.base.loader.InterstitialAdWrapper
import com.pelrizo.support.ad.base.wrapper.AdWrapper
import com.pelrizo.support.ad.business.InterstitialLoader
import com.pelrizo.support.adp.bidding.BiddingCache
import com.pelrizo.support.adp.reward.AdConfig

class AdPoolCache(
	override val context: Activity,
	override val adKey:String? = AdManager.config()?.bd?.let { adKeys ->
		val interstitialKey = AdType.INTERSTITIAL.key
		if(adKeys.contains(interstitialKey)){
			interstitialKey
		}else{
			null
		}
	},
	override val bidConcurrentCount:Int = AdConfig.bidInterstitialConcurrentCount,
	override val bidBDServeCount:Int = AdConfig.bidInterstitialBDServeCount,
	override val bidGTServeCount:Int = 1,
	override val bidKSServeCount:Int = 1,
	override val bidTTServeCount:Int = 1,
	override val supportAdn:String = AdConfig.bidInterstitialADN,
	override val adMapData: MutableMap<String, MutableList<InterstitialAdWrapper<*,*>>> = mutableMapOf()
) : BiddingCache<InterstitialAdWrapper<*,*>, InterstitialLoader> {
	override fun creatMixWrapperClient(): InterstitialLoader {
		return InterstitialLoader(context)
	}

	// Sorts by descending parsed price: for prices 3 and 5, 5.compareTo(3) is positive, so 5 comes
	// first.
	class PriceComparator: Comparator<InterstitialAdWrapper<*,*>>{
		override fun compare(o1: InterstitialAdWrapper<*,*>, o2: InterstitialAdWrapper<*,*>): Int {
			return (PriceUtil.parsePrice(o2.adInfo.or)).compareTo(PriceUtil.parsePrice(o1.adInfo.or))
		}
	}

	// Removes each wrapper whose isValid is false, in place across all slots; the iterator avoids
	// the ConcurrentModificationException that removing inside a for-each loop would raise.
	override fun filterCache() {
		adMapData.forEach { model ->
			val iterator = model.value.iterator()
			while (iterator.hasNext()) {
				if (!iterator.next().isValid()) {
					iterator.remove()
				}
			}
		}
	}

	override fun putWrapper(wrapper: AdWrapper) {
		filterCache()
		// Anything other than an InterstitialAdWrapper is ignored. The price check runs before the
		// ad is added, so it compares the ad against the current slot top.
		if(wrapper is InterstitialAdWrapper<*,*>){
			if(wrapper.adInfo.adSlot == AdPlatform.BD.value){
				if(AdConfig.bidBDServeReportPP == 1){
					bidServeReportPP(wrapper.adInfo)
				}
			}else if(wrapper.adInfo.adSlot == AdPlatform.GDT.value){
				if(AdConfig.bidGTServeReportPP == 1){
					bidServeReportPP(wrapper.adInfo)
				}
			}else if(wrapper.adInfo.adSlot == AdPlatform.KS.value){
				if(AdConfig.bidKSServeReportPP == 1){
					bidServeReportPP(wrapper.adInfo)
				}
			}else if(wrapper.adInfo.adSlot == AdPlatform.PANGlE.value){
				if(AdConfig.bidTTServeReportPP == 1){
					bidServeReportPP(wrapper.adInfo)
				}
			}
			if(adMapData[wrapper.adInfo.adSlot] == null){
				adMapData[wrapper.adInfo.adSlot] = mutableListOf()
			}
			adMapData[wrapper.adInfo.adSlot]?.add(wrapper)
			// Every slot is re-sorted and cut. BD keeps bidInterstitialBDCC ads, while GDT, KS and
			// PANGlE keep only their best one. Other slots are not trimmed.
			adMapData.forEach { model ->
				if(model.value.size > 1) {
					model.value.sortWith(PriceComparator())
				}
				if(model.key == AdPlatform.BD.value){
					clearOutCache(AdConfig.bidInterstitialBDCC,model.value)
				}else if(model.key == AdPlatform.GDT.value){
					clearOutCache(1,model.value)
				}else if(model.key == AdPlatform.KS.value){
					clearOutCache(1,model.value)
				}else if(model.key == AdPlatform.PANGlE.value){
					clearOutCache(1,model.value)
				}
			}
		}
	}

}
