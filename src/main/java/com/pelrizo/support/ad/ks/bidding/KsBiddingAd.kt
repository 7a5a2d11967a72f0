/*
 * Represents one bidding ad slot on the KS network and takes it from loading through price bidding
 * to reporting the outcome. attachContext must run first: it builds the loader wrapper, and
 * requestBid returns null without one. requestBid loads the ad, reads its filled ecpm, stores it
 * as the bidding price, and sends a signed bid request that also carries the competitor's price.
 * The result that later fills bidResult is what reportWin and reportLoss pass back to the ad SDK,
 * and the sus and cus track URLs use it too. Each report method sends only once per instance.
 */
package com.pelrizo.support.ad.ks.bidding

import android.app.Activity
import android.content.Context
import com.bytedance.sdk.b.a.Vlog
import com.kwad.sdk.api.model.AdExposureFailedReason
import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.AdMacro
import com.pelrizo.support.ad.base.AdManager
import com.pelrizo.support.ad.base.AdPlatform
import com.pelrizo.support.ad.base.AdnPmType
import com.pelrizo.support.ad.base.BiddingAdInfo
import com.pelrizo.support.ad.base.model.AdType
import com.pelrizo.support.ad.base.event.AdEventTracker
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.ad.base.net.AdFetcher
import com.pelrizo.support.ad.base.loader.LossReason
import com.pelrizo.support.ad.base.wrapper.AdCallback
import com.pelrizo.support.ad.base.wrapper.AdWrapper
import com.pelrizo.support.ad.ks.model.KsBidResult
import com.pelrizo.support.ad.ks.slot.EcpmProvider
import com.pelrizo.support.ad.ks.slot.FullScreenVideoAdHolder
import com.pelrizo.support.ad.ks.slot.KsInterstitialAdLoader
import com.pelrizo.support.ad.ks.slot.KsRewardVideoAdLoader
import com.pelrizo.support.ad.ks.slot.KsSplashAdLoader
import com.pelrizo.support.ad.ks.slot.NativeAdHolder
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Constructor values describe the slot as configured; bidding, sdkExt and uuid are vars because
 * the bidding flow rewrites them.
 */
class KsBiddingAd(
    override val adKey: String,
    override val adId: Int?,
    private val advertId: String,
    var bidding: String?,
    override val pmt: String,
    private val sdkType: String?,
    val sus: List<String>,
    val cus: List<String>,
    private val ext: Map<String, Any?>?,
    var sdkExt: String?,
    private var uuid: String?,
    private val sdkTag: String = AdPlatform.KS.value,
) : AdInfo, BiddingAdInfo {
    /**
     * The interface's group id comes from uuid, and the same value goes into sdkExt and the bid
     * token.
     */
    override val gid: String?
        get() = uuid

    override val adnt: String?
        get() = sdkType

    override val adSlot: String
        get() = sdkTag

    override val sid: String
        get() = advertId

    /**
     * Both this and wrapper are marked transient, so serializers that honour the JVM transient
     * flag leave them out and they exist only at runtime.
     */
    @Transient
    var bidResult: KsBidResult? = null

    @Transient
    var wrapper: AdWrapper? = null

    @Transient
    private var competitorAd: AdInfo? = null

    /**
     * The next slot in price order when this one wins, whose price the bid request carries.
     */
    val competitor: AdInfo?
        get() = competitorAd

    /**
     * Replaces any earlier competitor; null clears it, and the bid request then sends no
     * competitor price.
     */
    override fun setCompetitor(ad: AdInfo?) {
        competitorAd = ad
    }

    override fun attachContext(ctx: Context?) {
        // With a null context the existing wrapper is kept, so requestBid still sees whatever was
        // attached before.
        ctx ?: return
        wrapper = createAdWrapper(ctx)
    }

    private fun createAdWrapper(ctx: Context): AdWrapper? {
        // Only the reward key presets sdkExt, with a neutral bid ratio, before the loader exists;
        // requestBid overwrites it once a real price is known.
        when (adKey) {
            AdType.REWARD.key -> {
                sdkExt = buildRequestJson(
                    mutableMapOf(
                        "gi" to gid,
                        "bp" to PriceUtil.bidRatio(1.0f)
                    )
                )
            }
        }
        // Only the rewarded-video placement type can produce a loader, and only when given an
        // Activity; every other case records an ad_bidding event naming adKey and returns null.
        return when (pmt) {
            AdnPmType.AdnPmTypeJlsp.value -> {
                if (ctx is Activity) {
                    KsRewardVideoAdLoader(
                        this, ctx
                    )
                } else {
                    AdEventTracker.reportEvent(AdManager.getContext(), "ad_bidding","快手激励视频上下文需为Activity_${adKey}")
                    null
                }
            }
            AdnPmType.AdnPmTypeCp.value -> {
                AdEventTracker.reportEvent(AdManager.getContext(), "ad_bidding","快手插屏不支持_${adKey}")
                null
            }
            AdnPmType.AdnPmTypeKp.value -> {
                AdEventTracker.reportEvent(AdManager.getContext(), "ad_bidding","快手开屏不支持_${adKey}")
                null
            }
            AdnPmType.AdnPmTypeXxl.value -> {
                AdEventTracker.reportEvent(AdManager.getContext(), "ad_bidding","快手信息流不支持_${adKey}")
                null
            }
            AdnPmType.AdnPmTypeQpsp.value -> {
                AdEventTracker.reportEvent(AdManager.getContext(), "ad_bidding","快手全屏视频不支持_${adKey}")
                null
            }
            AdnPmType.AdnPmTypeHf.value -> {
                AdEventTracker.reportEvent(AdManager.getContext(), "ad_bidding","快手banner不支持_${adKey}")
                null
            }
            else ->{
                AdEventTracker.reportEvent(AdManager.getContext(), "ad_bidding","快手其他类型不支持bidding_${adKey}")
                null
            }
        }
    }

    /**
     * The slot's price comes straight from bidding, which is null until requestBid fills it unless
     * a price was set in the constructor.
     */
    override val or: String?
        get() {
            return bidding
        }


    override fun requestBid(result: (AdInfo?) -> Unit) {
        val bidUrl = AdManager.state().getBiddingUrlInfo()?.ksBidInfo?.requestUrl
        // A slot that already has a price does not bid again, and bidding is impossible without a
        // configured request URL; both cases answer null right away.
        if (bidUrl.isNullOrBlank() || !or.isNullOrBlank()) {
            result.invoke(null)
            return
        }
        if (wrapper == null) {
            result.invoke(null)
            return
        }
        // The result callback is meant to fire once per path: a failed load, a missing ecpm, a
        // wrapper that gives no ecpm, or any exception inside all answer null, and only the fetch
        // path passes the result on.
        wrapper?.loadAd(AdCallback(this, onSuccess = { success ->
            try {
                if (success && wrapper is EcpmProvider) {
                    //比价广告需要取出广告填充的ecpm
                    val ecpmProvider: EcpmProvider = wrapper as EcpmProvider
                    val ecpm = ecpmProvider.getEcpm()
                    if (ecpm == null) {
                        result.invoke(null)
                    } else {
                        // The ecpm is truncated to an Int before formatting, so for example 1234.9
                        // becomes 1234.
                        val currentCompetitorPrice = ecpm.toInt()
                        val formatPrice = PriceUtil.formatPrice(currentCompetitorPrice)
                        // bidding is set first so that or, read in the next line for bp and later
                        // by the report methods, returns the new price.
                        bidding = formatPrice
                        sdkExt = buildRequestJson(
                            mutableMapOf(
                                "gi" to gid,
                                "bp" to or
                            )
                        )
                        val sp = Vlog.i(AdManager.getContext(),formatPrice)
                        // The token is the lowercase hex SHA-256 of gid and price joined by a
                        // colon, for example "abc:p" when gid is abc and the formatted price is p.
                        val token = sha256("$gid:$formatPrice")
                        val replaceMacros = replaceMacros(bidUrl, mapOf(
                            AdMacro.SP.key to sp,
                            AdMacro.TOKEN.key to token,
                            AdMacro.LWP.key to competitor?.or,
                        ))
                        AdFetcher.fetch(replaceMacros, AdFetchCallback(this, result, this))
                    }
                } else {
                    result.invoke(null)
                }
            } catch (_: Throwable) {
                result.invoke(null)
            }
        }))
    }

    /**
     * Guards only the URL sending; dispatchToLoader above still runs on every call.
     */
    private var susSSent = false
    fun reportSus() {
        dispatchToLoader()
        if (!susSSent) {
            susSSent = true
            val macros = mutableMapOf(
                AdMacro.BP.key to if (hasBidResult()) or else null
            )
            sus.forEach {
                val url = replaceMacros(it, macros)
                trackUrl(url)
            }
        }
    }


    private var cusSent = false
    /**
     * Same once-only pattern as reportSus, but with no dispatch to the loader.
     */
    fun reportCus() {
        if (!cusSent) {
            cusSent = true
            val macros = mutableMapOf<String, String?>(
                AdMacro.BP.key to if (hasBidResult()) or else null
            )

            cus.forEach {
                val url = replaceMacros(it, macros)
                trackUrl(url)
            }
        }
    }


    private var winReported = false
    override fun reportWin(winner: AdInfo?) {
        // The flag is set before the bidResult check, so a call made before any result arrives
        // uses up the single report.
        if (winReported) return
        winReported = true
        val bidResult = bidResult ?: return
        // Every supported holder or loader gets the same two values from the bid result, widened
        // to Long; an unknown wrapper type is only logged as an event.
        when (val ad = wrapper) {
            is FullScreenVideoAdHolder -> {
                ad.ad?.setBidEcpm(bidResult.wp.toLong(), bidResult.wsp.toLong())
            }

            is NativeAdHolder -> {
                ad.ad?.setBidEcpm(bidResult.wp.toLong(), bidResult.wsp.toLong())
            }

            is KsInterstitialAdLoader -> {
                ad.ad?.setBidEcpm(bidResult.wp.toLong(), bidResult.wsp.toLong())
            }

            is KsRewardVideoAdLoader -> {
                ad.ad?.setBidEcpm(bidResult.wp.toLong(), bidResult.wsp.toLong())
            }

            is KsSplashAdLoader -> {
                ad.ad?.setBidEcpm(bidResult.wp.toLong(), bidResult.wsp.toLong())
            }

            else -> {
                AdEventTracker.reportEvent(AdManager.getContext(), "ad_bidding","快手上报无此类型_${adKey}")
            }
        }
    }

    private var lossReported = false
    override fun reportLoss(winner: AdInfo?, lossReason: LossReason) {
        if (lossReported) return
        lossReported = true
        val bidResult = bidResult ?: return
        // 上报广告成功曝光失败的信息
        val failedReason = AdExposureFailedReason()
        // fp is narrowed to Int for the SDK, and the adn name is set only when fat equals 2.
        failedReason.setWinEcpm(bidResult.fp.toInt())
            .setAdnType(bidResult.fat)
        if (bidResult.fat == 2) {
            failedReason.setAdnName(bidResult.fan)
        }
        failedReason.isClick = bidResult.fhc
        failedReason.isShow = bidResult.fhs
        // Branching on the concrete wrapper type is needed because each holder exposes its own SDK
        // ad object; a null ad inside it makes the call a no-op.
        when (val ad = wrapper) {
            is FullScreenVideoAdHolder -> {
                ad.ad?.reportAdExposureFailed(
                    2,
                    failedReason
                )
            }

            is NativeAdHolder -> {
                ad.ad?.reportAdExposureFailed(
                    2,
                    failedReason
                )
            }

            is KsInterstitialAdLoader -> {
                ad.ad?.reportAdExposureFailed(
                    2,
                    failedReason
                )
            }

            is KsRewardVideoAdLoader -> {
                ad.ad?.reportAdExposureFailed(
                    2,
                    failedReason
                )
            }

            is KsSplashAdLoader -> {
                ad.ad?.reportAdExposureFailed(
                    2,
                    failedReason
                )
            }

            else -> {
                AdEventTracker.reportEvent(AdManager.getContext(), "ad_bidding","快手上报无此类型_${adKey}")
            }
        }
    }

    override fun replaceMacros(url: String, m: Map<String, String?>?): String {
        // Uses the AdInfo default explicitly, since both implemented interfaces appear to declare
        // this method.
        return super<AdInfo>.replaceMacros(url, m)
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Each of the 32 digest bytes becomes two hex digits, so the result is always 64
        // characters.
        return md.digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    override fun hasBidResult(): Boolean {
        // Only the presence of a result counts here, not its content.
        return bidResult != null
    }
}
