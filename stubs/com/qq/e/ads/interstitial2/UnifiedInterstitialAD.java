// Stand-in for the GDT (Tencent) ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an
// eCPM by the setting of their position id (stub.ads.StubAds), load through the listener the code registers, and
// report show, click, reward and close on the main thread when the code shows them.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;
import stub.ads.StubAds;

public class UnifiedInterstitialAD {
    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private boolean destroyed;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * This is empty in this stub; the real ad applies these video options.
     */
    public void setVideoOption(VideoOption option) {
    }

    public void loadAD() {
        boolean fills = StubAds.fills(posId);
        StubAds.post(() -> {
            if (!fills) {
                listener.onNoAD(new AdError(5004, "no fill"));
                return;
            }
            listener.onADReceive();
            listener.onRenderSuccess();
            listener.onVideoCached();
        });
    }

    /** Shows the ad: opened, exposure, click and close are reported in turn. */
    public void show(Activity activity) {
        if (destroyed) return;
        StubAds.post(() -> {
            listener.onADOpened();
            listener.onADExposure();
            listener.onADClicked();
            listener.onADClosed();
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
