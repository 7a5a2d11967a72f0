package com.pelrizo.support.adp.reward

import com.pelrizo.support.adp.AdpApp

/**
 * The reward loading settings: the values of the online reward load config (AdpApp.rewardLoadConfig), each
 * with its default. Times are in seconds; adn lists are comma-separated network codes.
 */
object AdConfig {
    /**
     * Read again on each access, so a config that arrives later takes effect at once. A null
     * config, or a null field, gives the default.
     */
    private val c get() = AdpApp.rewardLoadConfig

    /**
     * The number of keys per cache round; each round's callback drops this many, so 5 keys at 2
     * take 3 rounds.
     */
    val adKeyConcurrent: Int get() = c?.adKeyConcurrent ?: 2
    val baseCacheNum: Int get() = c?.baseCacheNum ?: 2
    val bidBDCC: Int get() = c?.bidBDCC ?: 1
    val bidGTCC: Int get() = c?.bidGTCC ?: 1
    val bidKSCC: Int get() = c?.bidKSCC ?: 1
    val bidTTCC: Int get() = c?.bidTTCC ?: 1
    val bidBDServeCount: Int get() = c?.bidBDServeCount ?: 3
    val bidGTServeCount: Int get() = c?.bidGTServeCount ?: 3
    val bidKSServeCount: Int get() = c?.bidKSServeCount ?: 3
    val bidTTServeCount: Int get() = c?.bidTTServeCount ?: 3
    /**
     * The number of bids per round of the reward bid queue; StartRequestCallback drops this many
     * before the next round.
     */
    val bidConcurrentCount: Int get() = c?.bidConcurrentCount ?: 2
    val bidBDServeReportPP: Int get() = c?.bidBDServeReportPP ?: 100
    val bidGTServeReportPP: Int get() = c?.bidGTServeReportPP ?: 100
    val bidKSServeReportPP: Int get() = c?.bidKSServeReportPP ?: 100
    val bidTTServeReportPP: Int get() = c?.bidTTServeReportPP ?: 100
    val bidFSBDCC: Int get() = c?.bidFSBDCC ?: 1
    val bidFSBDServeCount: Int get() = c?.bidFSBDServeCount ?: 3
    val bidFSConcurrentCount: Int get() = c?.bidFSConcurrentCount ?: 2
    val bidInfoBDCC: Int get() = c?.bidInfoBDCC ?: 1
    val bidInfoBDServeCount: Int get() = c?.bidInfoBDServeCount ?: 3
    val bidInfoConcurrentCount: Int get() = c?.bidInfoConcurrentCount ?: 2
    val bidInterstitialBDCC: Int get() = c?.bidInterstitialBDCC ?: 1
    val bidInterstitialBDServeCount: Int get() = c?.bidInterstitialBDServeCount ?: 3
    val bidInterstitialConcurrentCount: Int get() = c?.bidInterstitialConcurrentCount ?: 2
    val downStreamIndex: Int get() = c?.downStreamIndex ?: 1
    val upStreamIndex: Int get() = c?.upStreamIndex ?: 1
    val upStreamTopSucessCount: Int get() = c?.upStreamTopSucessCount ?: 1
    val enableloopIdenticalCount: Int get() = c?.enableloopIdenticalCount ?: 1
    val exploreTopRandom: Int get() = c?.exploreTopRandom ?: 2
    val exploreLayerRandomMin: Int get() = c?.exploreLayerRandomMin ?: 1
    val exploreLayerRandomMax: Int get() = c?.exploreLayerRandomMax ?: 3
    val limitConcurrent: Int get() = c?.limitConcurrent ?: 2
    /**
     * The *Enable values are flags that default to 0.
     */
    val loadAnchorKSEnable: Int get() = c?.loadAnchorKSEnable ?: 0
    val loadLimitKSEnable: Int get() = c?.loadLimitKSEnable ?: 0
    val loopBGEnable: Int get() = c?.loopBGEnable ?: 0
    val mixFSRewardAdEnable: Int get() = c?.mixFSRewardAdEnable ?: 0
    val sameCodeMaxLoadCount: Int get() = c?.sameCodeMaxLoadCount ?: 2
    val sameValueBaseCacheNum: Int get() = c?.sameValueBaseCacheNum ?: 1
    val sameValueBaseLoadType: Int get() = c?.sameValueBaseLoadType ?: 1
    val sameValueEnableIdenticalCount: Int get() = c?.sameValueEnableIdenticalCount ?: 1
    /**
     * Times are in seconds: 60 is one minute, and rewardCacheTimeOut's 1800 is half an hour.
     */
    val bidFSLoopTaskTime: Long get() = c?.bidFSLoopTaskTime ?: 60L
    val checkCacheTime: Long get() = c?.checkCacheTime ?: 30L
    val loopTaskTime: Long get() = c?.loopTaskTime ?: 60L
    val sameValueTaskTime: Long get() = c?.sameValueTaskTime ?: 60L
    val weightCacheTime: Long get() = c?.weightCacheTime ?: 300L
    val revealCacheTime: Long get() = c?.revealCacheTime ?: 10L
    val rewardCacheTimeOut: Long get() = c?.rewardCacheTimeOut ?: 1800L
    val topInsuredTime: Long get() = c?.topInsuredTime ?: 300L
    val revealValueBiddingSt: Double get() = c?.revealValueBiddingSt ?: 0.0
    val sameCodePriceStandard: Double get() = c?.sameCodePriceStandard ?: 0.0
    /**
     * The lists use the network codes that FilterManager.addFilterAdn takes.
     */
    val bidFSADN: String get() = c?.bidFSADN ?: "tt,gt,ks,bd"
    val bidInfoADN: String get() = c?.bidInfoADN ?: "tt,gt,ks,bd"
    val bidInterstitialADN: String get() = c?.bidInterstitialADN ?: "tt,gt,ks,bd"
    val loopSupportAdn: String get() = c?.loopSupportAdn ?: "tt,gt,ks,bd"
    val enableloopIdenticalAdn: String get() = c?.enableloopIdenticalAdn ?: "tt,gt,ks,bd"
    val sameValueSupportAdn: String get() = c?.sameValueSupportAdn ?: "tt,gt,ks,bd"
    val weightSupportAdn: String get() = c?.weightSupportAdn ?: "tt,gt,ks,bd"
}
