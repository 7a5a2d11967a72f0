// Stand-in for the Baidu ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an eCPM by the
// setting of their ad place id (stub.ads.StubAds), load through the listener the code registers, and report show,
// click, reward and close on the main thread when the code shows them.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import stub.ads.Link;
import stub.ads.StubAds;

public class RewardVideoAd {
    private final String placeId;
    private final RewardVideoAdListener listener;
    private final Map<String, Object> data = new HashMap<>();
    private boolean ready;
    private final Map<String, String> material;
    /** The ad's inner objects, which hold what it offers (stub.ads.Link). */
    private final Link mAdProd;

    public interface RewardVideoAdListener {
        void onAdShow();

        void onAdClick();

        void onAdClose(float playScale);

        void onAdFailed(String message);

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void playCompletion();

        void onAdSkip(float playScale);

        void onRewardVerify(boolean rewardVerify);

        void onAdLoaded();
    }

    public RewardVideoAd(Context context, String placeId, RewardVideoAdListener listener) {
        this.placeId = placeId;
        this.listener = listener;
        material = StubAds.material(placeId);
        mAdProd = Link.baidu(material);
    }

    public void load() {
        boolean fills = StubAds.fills(placeId);
        StubAds.post(() -> {
            if (!fills) {
                listener.onAdFailed("no fill");
                return;
            }
            ready = true;
            data.put("request_id", UUID.randomUUID().toString());
            data.put("title", "广告 " + placeId);
            data.put("desc", material.get("desc"));
            data.put("image", material.get("icon"));
            data.put("act_url", material.get("act_url"));
            data.put("app_package", material.get("package"));
            listener.onAdLoaded();
            listener.onVideoDownloadSuccess();
        });
    }

    /**
     * The ad's data: "request_id", "title", "desc", "image", "act_url" (1 download, 2 page) and "app_package" (the app
     * it offers, by StubAds.material); null before it has loaded.
     */
    public Object getAdDataForKey(String key) {
        return data.get(key);
    }

    public String getECPMLevel() {
        return String.valueOf(StubAds.ecpm(placeId));
    }

    public boolean isReady() {
        return ready;
    }

    /** Plays the video: show, click, completion, the verified reward and close are reported in turn. */
    public void show() {
        if (!ready) return;
        ready = false;
        StubAds.post(() -> {
            listener.onAdShow();
            // Click, full play and a verified reward are reported on every show here; the SDK
            // reports them only as the user clicks and watches.
            listener.onAdClick();
            listener.playCompletion();
            listener.onRewardVerify(true);
            listener.onAdClose(1f);
        });
    }
}
