// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an eCPM by
// the setting of their position id (stub.ads.StubAds), load through the listener the code registers, report
// show, click, reward and close on the main thread when the code shows them, and log the bidding results they are
// given to StubAds.BIDS.
package com.kwad.sdk.api;

import android.app.Activity;
import stub.ads.StubAds;

public class KsInterstitialAd extends KsAd {
    private AdInteractionListener listener;

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onAdClosed();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoPlayStart();

        void onSkippedAd();
    }

    KsInterstitialAd(long posId) {
        super(posId);
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    /** Shows the ad: show, click, close and dismiss are reported in turn. */
    public void showInterstitialAd(Activity activity, KsVideoPlayConfig config) {
        StubAds.post(() -> {
            if (listener == null) return;
            listener.onAdShow();
            listener.onAdClicked();
            listener.onAdClosed();
            listener.onPageDismiss();
        });
    }
}
