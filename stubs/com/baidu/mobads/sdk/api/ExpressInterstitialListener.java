// Stand-in for the Baidu ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an eCPM by the
// setting of their ad place id (stub.ads.StubAds), load through the listener the code registers, and report show,
// click, reward and close on the main thread when the code shows them.
package com.baidu.mobads.sdk.api;

public interface ExpressInterstitialListener {
    void onADLoaded();

    void onAdClick();

    void onAdClose();

    void onAdFailed(int code, String message);

    void onNoAd(int code, String message);

    void onADExposed();

    void onADExposureFailed();

    void onAdCacheSuccess();

    void onAdCacheFailed();

    void onLpClosed();
}
