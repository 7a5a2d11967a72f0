// Stand-in for the GDT (Tencent) ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an
// eCPM by the setting of their position id (stub.ads.StubAds), load through the listener the code registers, and
// report show, click, reward and close on the main thread when the code shows them.
package com.qq.e.comm.managers;

import android.content.Context;

public final class GDTAdSdk {
    private static String appId;

    private GDTAdSdk() {
    }

    /**
     * The context is ignored and only the app id is kept, unlike GDTAdSdk.init, which starts the
     * SDK.
     */
    public static void init(Context context, String id) {
        appId = id;
    }

    public static GDTAdManager getGDTAdManger() {
        return GDTAdManager.INSTANCE;
    }

    public interface OnButtonClickListener {
        void onButtonClick(int code);
    }

    public static final class GDTAdManager {
        static final GDTAdManager INSTANCE = new GDTAdManager();

        /** The reminder of apps the network's ads left to install or open: 0, as the stand-in leaves none. */
        public int showOpenOrInstallAppDialog(OnButtonClickListener listener) {
            return 0;
        }
    }
}
