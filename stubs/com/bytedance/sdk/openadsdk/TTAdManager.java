// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an
// eCPM by the setting of their code id (stub.ads.StubAds), load through the listener the code registers, and
// report show, click, reward and close on the main thread when the code shows them.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
