// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an eCPM by
// the setting of their position id (stub.ads.StubAds), load through the listener the code registers, report
// show, click, reward and close on the main thread when the code shows them, and log the bidding results they are
// given to StubAds.BIDS.
package com.kwad.sdk.api;

import com.kwad.sdk.api.model.AdExposureFailedReason;
import stub.ads.StubAds;

/** What every Kuaishou ad has: its eCPM and the bidding reports. */
abstract class KsAd {
    final String posId;

    KsAd(long posId) {
        this.posId = String.valueOf(posId);
    }

    public int getECPM() {
        return StubAds.ecpm(posId);
    }

    /** Told that the ad won, at [ecpm], over [secondEcpm]. */
    public void setBidEcpm(long ecpm, long secondEcpm) {
        StubAds.BIDS.add("win:" + posId + ":" + ecpm + ":" + secondEcpm);
    }

    /** Told that the ad lost. */
    public void reportAdExposureFailed(int status, AdExposureFailedReason reason) {
        StubAds.BIDS.add("loss:" + posId + ":" + reason.winEcpm + ":" + reason.adnType);
    }
}
