// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an eCPM by
// the setting of their position id (stub.ads.StubAds), load through the listener the code registers, report
// show, click, reward and close on the main thread when the code shows them, and log the bidding results they are
// given to StubAds.BIDS.
package com.kwad.sdk.api;

import stub.ads.StubAds;

public class KsFullScreenVideoAd extends KsAd {
    private FullScreenVideoAdInteractionListener listener;

    public interface FullScreenVideoAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoPlayStart();

        void onSkippedVideo();
    }

    KsFullScreenVideoAd(long posId) {
        super(posId);
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }
}
