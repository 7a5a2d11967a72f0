// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an
// eCPM by the setting of their code id (stub.ads.StubAds), load through the listener the code registers, and
// report show, click, reward and close on the main thread when the code shows them.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import stub.ads.StubAds;

public class TTFullScreenVideoAd {
    private final String codeId;
    private FullScreenVideoAdInteractionListener listener;

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    TTFullScreenVideoAd(String codeId) {
        this.codeId = codeId;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    /** Plays the video: show, click, complete and close are reported in turn. */
    public void showFullScreenVideoAd(Activity activity) {
        // Opens no screen and always reports a click, unlike the real ad, which plays in its own
        // activity.
        StubAds.post(() -> {
            if (listener == null) return;
            listener.onAdShow();
            listener.onAdVideoBarClick();
            listener.onVideoComplete();
            listener.onAdClose();
        });
    }
}
