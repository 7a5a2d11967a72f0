// Stand-in for the Baidu ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an eCPM by the
// setting of their ad place id (stub.ads.StubAds), load through the listener the code registers, and report show,
// click, reward and close on the main thread when the code shows them.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import stub.ads.StubAds;

public class ExpressInterstitialAd {
    private final String placeId;
    private ExpressInterstitialListener listener;
    private boolean ready;

    public ExpressInterstitialAd(Context context, String placeId) {
        this.placeId = placeId;
    }

    public void setLoadListener(ExpressInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        boolean fills = StubAds.fills(placeId);
        StubAds.post(() -> {
            if (listener == null) return;
            if (!fills) {
                listener.onNoAd(3040001, "no fill");
                return;
            }
            ready = true;
            listener.onADLoaded();
            listener.onAdCacheSuccess();
        });
    }

    public String getECPMLevel() {
        return String.valueOf(StubAds.ecpm(placeId));
    }

    public boolean isReady() {
        return ready;
    }

    /** Releases the ad: it shows no more and reports nothing. */
    public void destroy() {
        ready = false;
        listener = null;
    }

    /** Shows the ad: exposure, click and close are reported in turn. */
    public void show() {
        if (!ready) return;
        ready = false;
        StubAds.post(() -> {
            if (listener == null) return;
            listener.onADExposed();
            // The click is reported on every show here; the SDK reports one only when the user
            // taps the ad.
            listener.onAdClick();
            listener.onAdClose();
        });
    }
}
