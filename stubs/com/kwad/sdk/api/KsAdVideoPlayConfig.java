// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an eCPM by
// the setting of their position id (stub.ads.StubAds), load through the listener the code registers, report
// show, click, reward and close on the main thread when the code shows them, and log the bidding results they are
// given to StubAds.BIDS.
package com.kwad.sdk.api;

public class KsAdVideoPlayConfig {
    public static class Builder {
        /**
         * These settings are ignored in this stub, unlike the real builder.
         */
        public Builder videoSoundEnable(boolean enable) {
            return this;
        }

        public Builder dataFlowAutoStart(boolean autoStart) {
            return this;
        }

        public KsAdVideoPlayConfig build() {
            return new KsAdVideoPlayConfig();
        }
    }
}
