// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an eCPM by
// the setting of their position id (stub.ads.StubAds), load through the listener the code registers, report
// show, click, reward and close on the main thread when the code shows them, and log the bidding results they are
// given to StubAds.BIDS.
package com.kwad.sdk.api;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;
import stub.ads.Link;
import stub.ads.StubAds;

public class KsRewardVideoAd extends KsAd {
    private RewardAdInteractionListener listener;
    private boolean enabled = true;
    /** The ad's inner objects, which hold what it offers (stub.ads.Link). */
    private final Link mAdTemplate;

    public interface RewardAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoSkipToEnd(long playDuration);

        void onVideoPlayStart();

        void onRewardVerify();

        void onRewardVerify(Map<String, Object> data);

        void onRewardStepVerify(int taskType, int currentTaskStatus);

        void onExtraRewardVerify(int extraRewardType);
    }

    KsRewardVideoAd(long posId) {
        super(posId);
        mAdTemplate = Link.ks(StubAds.material(this.posId));
    }

    public boolean isAdEnable() {
        return enabled;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /** Plays the video: start, click, end, the verified reward and dismiss are reported in turn. */
    public void showRewardVideoAd(Activity activity, KsVideoPlayConfig config) {
        enabled = false;
        StubAds.post(() -> {
            if (listener == null) return;
            listener.onVideoPlayStart();
            listener.onAdClicked();
            listener.onVideoPlayEnd();
            listener.onRewardVerify();
            listener.onRewardVerify(new HashMap<>());
            listener.onPageDismiss();
        });
    }
}
