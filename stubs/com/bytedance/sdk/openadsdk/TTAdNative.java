// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an
// eCPM by the setting of their code id (stub.ads.StubAds), load through the listener the code registers, and
// report show, click, reward and close on the main thread when the code shows them.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import stub.ads.StubAds;

public class TTAdNative {
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    public void loadFeedAd(AdSlot slot, FeedAdListener listener) {
        boolean fills = StubAds.fills(slot.getCodeId());
        StubAds.post(() -> {
            if (!fills) {
                listener.onError(20001, "no fill");
                return;
            }
            List<TTFeedAd> ads = new ArrayList<>();
            ads.add(new TTFeedAd(context, slot.getCodeId()));
            listener.onFeedAdLoad(ads);
        });
    }

    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        boolean fills = StubAds.fills(slot.getCodeId());
        StubAds.post(() -> {
            if (!fills) {
                listener.onError(20001, "no fill");
                return;
            }
            List<TTNativeExpressAd> ads = new ArrayList<>();
            ads.add(new TTNativeExpressAd(context, slot.getCodeId()));
            listener.onNativeExpressAdLoad(ads);
        });
    }

    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
        boolean fills = StubAds.fills(slot.getCodeId());
        StubAds.post(() -> {
            if (!fills) {
                listener.onError(20001, "no fill");
                return;
            }
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd(slot.getCodeId());
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached();
            listener.onFullScreenVideoCached(ad);
        });
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        boolean fills = StubAds.fills(slot.getCodeId());
        StubAds.post(() -> {
            if (!fills) {
                listener.onError(20001, "no fill");
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd(slot.getCodeId(), slot.getUserID(), slot.getMediaExtra());
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    /**
     * timeoutMillis is ignored in this stub: the result always arrives on the next post. The real
     * SDK reports a load failure once the timeout passes.
     */
    public void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeoutMillis) {
        boolean fills = StubAds.fills(slot.getCodeId());
        StubAds.post(() -> {
            if (!fills) {
                listener.onSplashLoadFail(new CSJAdError(20001, "no fill"));
                return;
            }
            CSJSplashAd ad = new CSJSplashAd(context, slot.getCodeId());
            listener.onSplashLoadSuccess(ad);
            listener.onSplashRenderSuccess(ad);
        });
    }
}
