// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an eCPM by
// the setting of their position id (stub.ads.StubAds), load through the listener the code registers, report
// show, click, reward and close on the main thread when the code shows them, and log the bidding results they are
// given to StubAds.BIDS.
package com.kwad.sdk.api;

import android.content.Context;

public final class KsAdSDK {
    private static final KsLoadManager LOAD_MANAGER = new KsLoadManager();
    private static String appId;

    private KsAdSDK() {
    }

    public static void init(Context context, String id) {
        appId = id;
    }

    public static KsLoadManager getLoadManager() {
        return LOAD_MANAGER;
    }
}
