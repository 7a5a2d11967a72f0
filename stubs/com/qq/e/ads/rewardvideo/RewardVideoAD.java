// Stand-in for the GDT (Tencent) ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an
// eCPM by the setting of their position id (stub.ads.StubAds), load through the listener the code registers, and
// report show, click, reward and close on the main thread when the code shows them.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import com.qq.e.comm.util.AdError;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import stub.ads.Link;
import stub.ads.StubAds;

public class RewardVideoAD {
    private final String posId;
    private final RewardVideoADListener listener;
    private final Map<String, Object> extraInfo = new HashMap<>();
    private ServerSideVerificationOptions options;
    private boolean loaded;
    private boolean shown;
    /** The ad's inner objects, which hold what it offers (stub.ads.Link). */
    private final Link a;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn) {
        this.posId = posId;
        this.listener = listener;
        a = Link.gdt(StubAds.material(posId));
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        this.options = options;
    }

    public void loadAD() {
        boolean fills = StubAds.fills(posId);
        StubAds.post(() -> {
            if (!fills) {
                listener.onError(new AdError(5004, "no fill"));
                return;
            }
            loaded = true;
            extraInfo.put("request_id", UUID.randomUUID().toString());
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    public boolean isValid() {
        return loaded && !shown;
    }

    public boolean hasShown() {
        return shown;
    }

    public Map<String, Object> getExtraInfo() {
        return extraInfo;
    }

    /** Plays the video: show, exposure, click, complete, the verified reward and close are reported in turn. */
    public void showAD(Activity activity) {
        shown = true;
        StubAds.post(() -> {
            listener.onADShow();
            listener.onADExpose();
            listener.onADClick();
            listener.onVideoComplete();
            Map<String, Object> reward = new HashMap<>();
            reward.put("transId", UUID.randomUUID().toString());
            listener.onReward(reward);
            listener.onADClose();
        });
    }
}
