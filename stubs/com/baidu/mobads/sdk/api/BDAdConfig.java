// Stand-in for the Baidu ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an eCPM by the
// setting of their ad place id (stub.ads.StubAds), load through the listener the code registers, and report show,
// click, reward and close on the main thread when the code shows them.
package com.baidu.mobads.sdk.api;

import android.content.Context;

public class BDAdConfig {
    private static String appsid;
    private final String id;

    private BDAdConfig(String id) {
        this.id = id;
    }

    public void init() {
        appsid = id;
    }

    public static class Builder {
        private String id;

        public Builder setAppsid(String id) {
            this.id = id;
            return this;
        }

        public BDAdConfig build(Context context) {
            return new BDAdConfig(id);
        }
    }
}
