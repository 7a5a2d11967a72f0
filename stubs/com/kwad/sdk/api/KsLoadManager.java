// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an eCPM by
// the setting of their position id (stub.ads.StubAds), load through the listener the code registers, report
// show, click, reward and close on the main thread when the code shows them, and log the bidding results they are
// given to StubAds.BIDS.
package com.kwad.sdk.api;

import java.util.ArrayList;
import java.util.List;
import stub.ads.StubAds;

public class KsLoadManager {
    public interface FullScreenVideoAdListener {
        void onError(int code, String msg);

        void onFullScreenVideoAdLoad(List<KsFullScreenVideoAd> ads);

        void onFullScreenVideoResult(List<KsFullScreenVideoAd> ads);
    }

    public interface InterstitialAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onInterstitialAdLoad(List<KsInterstitialAd> ads);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String msg);

        void onRewardVideoAdLoad(List<KsRewardVideoAd> ads);

        void onRewardVideoResult(List<KsRewardVideoAd> ads);
    }

    public interface SplashScreenAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onSplashScreenAdLoad(KsSplashScreenAd ad);
    }

    public interface NativeAdListener {
        void onError(int code, String msg);

        void onNativeAdLoad(List<KsNativeAd> ads);
    }

    private static boolean fills(KsScene scene) {
        return StubAds.fills(String.valueOf(scene.getPosId()));
    }

    public void loadFullScreenVideoAd(KsScene scene, FullScreenVideoAdListener listener) {
        boolean fills = fills(scene);
        StubAds.post(() -> {
            if (!fills) {
                listener.onError(40003, "no fill");
                return;
            }
            List<KsFullScreenVideoAd> ads = new ArrayList<>();
            ads.add(new KsFullScreenVideoAd(scene.getPosId()));
            listener.onFullScreenVideoAdLoad(ads);
            listener.onFullScreenVideoResult(ads);
        });
    }

    public void loadInterstitialAd(KsScene scene, InterstitialAdListener listener) {
        boolean fills = fills(scene);
        StubAds.post(() -> {
            if (!fills) {
                listener.onError(40003, "no fill");
                return;
            }
            List<KsInterstitialAd> ads = new ArrayList<>();
            ads.add(new KsInterstitialAd(scene.getPosId()));
            listener.onRequestResult(1);
            listener.onInterstitialAdLoad(ads);
        });
    }

    public void loadRewardVideoAd(KsScene scene, RewardVideoAdListener listener) {
        boolean fills = fills(scene);
        StubAds.post(() -> {
            if (!fills) {
                listener.onError(40003, "no fill");
                return;
            }
            List<KsRewardVideoAd> ads = new ArrayList<>();
            ads.add(new KsRewardVideoAd(scene.getPosId()));
            listener.onRewardVideoAdLoad(ads);
            listener.onRewardVideoResult(ads);
        });
    }

    public void loadSplashScreenAd(KsScene scene, SplashScreenAdListener listener) {
        boolean fills = fills(scene);
        StubAds.post(() -> {
            if (!fills) {
                listener.onError(40003, "no fill");
                return;
            }
            listener.onRequestResult(1);
            listener.onSplashScreenAdLoad(new KsSplashScreenAd(scene.getPosId()));
        });
    }

    public void loadNativeAd(KsScene scene, NativeAdListener listener) {
        boolean fills = fills(scene);
        StubAds.post(() -> {
            if (!fills) {
                listener.onError(40003, "no fill");
                return;
            }
            List<KsNativeAd> ads = new ArrayList<>();
            ads.add(new KsNativeAd(scene.getPosId()));
            listener.onNativeAdLoad(ads);
        });
    }
}
