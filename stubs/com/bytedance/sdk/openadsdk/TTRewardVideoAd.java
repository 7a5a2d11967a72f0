// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an
// eCPM by the setting of their code id (stub.ads.StubAds), load through the listener the code registers, and
// report show, click, reward and close on the main thread when the code shows them.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import stub.ads.Link;
import stub.ads.StubAds;

public class TTRewardVideoAd {
    private final String codeId;
    private final MediationManager mediationManager = new MediationManager();
    private final Map<String, Object> mediaExtraInfo = new HashMap<>();
    private RewardAdInteractionListener listener;
    /** The ad's inner objects, which hold what it offers (stub.ads.Link). */
    private final Link g;

    public interface RewardAdInteractionListener {
        @Deprecated
        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    /** The mediation layer's view of the ad: ready until destroyed. */
    public static class MediationManager {
        private boolean destroyed;

        public boolean isReady() {
            return !destroyed;
        }

        public void destroy() {
            destroyed = true;
        }
    }

    TTRewardVideoAd(String codeId, String userId, String mediaExtra) {
        this.codeId = codeId;
        g = Link.pangle(StubAds.material(codeId));
        mediaExtraInfo.put("request_id", UUID.randomUUID().toString());
    }

    /** The ad's extra data; "request_id" identifies the request. */
    public Map<String, Object> getMediaExtraInfo() {
        return mediaExtraInfo;
    }

    public int getInteractionType() {
        return 4;
    }

    public MediationManager getMediationManager() {
        return mediationManager;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    /** Plays the video: show, click, complete, the verified reward and close are reported in turn. */
    public void showRewardVideoAd(Activity activity) {
        // Opens no screen and always grants a valid reward after a click, ignoring userId and
        // mediaExtra. The real ad plays in its own activity.
        StubAds.post(() -> {
            if (listener == null) return;
            listener.onAdShow();
            listener.onAdVideoBarClick();
            listener.onVideoComplete();
            listener.onRewardVerify(true, 1, "reward", 0, null);
            listener.onRewardArrived(true, 0, new Bundle());
            listener.onAdClose();
        });
    }
}
