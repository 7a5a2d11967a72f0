package com.pelrizo.support.ad.gdt

import android.app.Activity
import android.content.Context
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener
import com.qq.e.ads.nativ.NativeExpressAD
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener

/**
 * Creates the GDT SDK's ad objects for a position id. [tk] is the server's token for the request; this SDK
 * version takes none, so it is not passed on.
 */
object GdtSdk {
    fun createInterstitial(activity: Activity, posId: String, listener: UnifiedInterstitialADListener, tk: String?): UnifiedInterstitialAD? =
        UnifiedInterstitialAD(activity, posId, listener)

    fun createNativeAd(
        context: Context, posId: String, height: Int, width: Int, listener: NativeExpressAD.NativeExpressADListener, tk: String?
    ): NativeExpressAD = NativeExpressAD(context, width, height, posId, listener)

    fun createRewardVideo(context: Context, posId: String, listener: RewardVideoADListener, volumeOn: Boolean, tk: String?): RewardVideoAD =
        RewardVideoAD(context, posId, listener, volumeOn)

    fun createSplashAd(context: Context, posId: String, listener: SplashADListener, tk: String?): SplashAD? =
        SplashAD(context, posId, listener, 3000)
}
