/*
 * Holds one immutable bundle of nullable load settings as a Kotlin data class, with no behavior of
 * its own. Readers take values straight from the properties, and nothing here checks or fills
 * them, so an absent value reaches callers as null and each use must choose its own fallback.
 */
package com.pelrizo.support.adp.config

/**
 * Every parameter is a val with no default, so construction must pass each one, null included.
 * Equals, hashCode, toString and copy cover all of them, and copy(name = value) changes one
 * setting without rebuilding. No check ties related values together: exploreLayerRandomMin may
 * exceed exploreLayerRandomMax. Names ending in Enable are typed Int, not Boolean, so what each
 * number means is up to the code reading it.
 */
data class RewardLoadConfig(val weightSupportAdn:String?, val weightCacheTime:Long?, val upStreamIndex:Int?, val downStreamIndex:Int?, val topInsuredTime:Long?,val ttConcurrent:Int?, val gtConcurrent:Int?, val ksConcurrent:Int?, val bdConcurrent:Int?, val limitConcurrent:Int?, val upStreamTopSucessCount:Int?, val adKeyConcurrent:Int?, val rewardCacheTimeOut:Long?, val exploreTopRandom:Int?, val exploreLayerRandomMin:Int?, val exploreLayerRandomMax:Int?,val baseCacheNum:Int?, val bidBDCC:Int?,val bidGTCC:Int?, val bidKSCC:Int?, val bidTTCC:Int?,val bidBDServeCount:Int?,val bidGTServeCount:Int?, val bidKSServeCount:Int?, val bidTTServeCount:Int?,val bidConcurrentCount:Int?,val bidBDServeReportPP:Int?, val bidGTServeReportPP:Int?, val bidKSServeReportPP:Int?, val bidTTServeReportPP:Int?,
                           val bidInfoLoopTaskTime:Long?, val bidInfoADN:String?, val bidInfoBDCC:Int?, val bidInfoBDServeCount:Int?, val bidInfoConcurrentCount:Int?,
                           val bidInterstitialLoopTaskTime:Long?, val bidInterstitialADN:String?, val bidInterstitialBDCC:Int?, val bidInterstitialBDServeCount:Int?, val bidInterstitialConcurrentCount:Int?,
                           val bidFSLoopTaskTime:Long?, val bidFSADN:String?, val bidFSBDCC:Int?, val bidFSBDServeCount:Int?, val bidFSConcurrentCount:Int?,val revealValueBiddingSt:Double?,
                           val checkCacheTime:Long?, val loopBGEnable:Int?, val loopTaskTime:Long?, val loopSupportAdn:String?, val enableloopIdenticalCount:Int?, val enableloopIdenticalAdn:String?,
                           val sameValueSupportAdn:String?,val sameValueBaseCacheNum:Int?,val sameValueTaskTime:Long?,val sameCodeMaxLoadCount:Int?,val sameValueBaseLoadType:Int?,val sameCodePriceStandard:Double?,val sameValueEnableIdenticalCount:Int?,
                           val revealCacheTime:Long?, val preLoadAnchorAdn:String?, val loadAnchorKSEnable:Int?, val loadLimitKSEnable:Int?, val extraZGOptCc:Int?, val extraZGOptEnable:Int?, val extraZGOptIgnoreAct:Int?, val mixFSRewardAdEnable:Int?)
