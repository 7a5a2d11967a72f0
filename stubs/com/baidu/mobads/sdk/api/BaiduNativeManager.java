// Stand-in for the Baidu ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an eCPM by the
// setting of their ad place id (stub.ads.StubAds), load through the listener the code registers, and report show,
// click, reward and close on the main thread when the code shows them.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import stub.ads.StubAds;

public class BaiduNativeManager {
    private final Context context;
    private final String placeId;

    public interface ExpressAdListener {
        void onNativeLoad(List<ExpressResponse> responses);

        void onNativeFail(int code, String message, ExpressResponse response);

        void onNoAd(int code, String message, ExpressResponse response);

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void onLpClosed();
    }

    public BaiduNativeManager(Context context, String placeId) {
        this.context = context;
        this.placeId = placeId;
    }

    public void loadExpressAd(ExpressAdListener listener) {
        boolean fills = StubAds.fills(placeId);
        StubAds.post(() -> {
            if (!fills) {
                listener.onNoAd(3040001, "no fill", null);
                return;
            }
            List<ExpressResponse> responses = new ArrayList<>();
            responses.add(new ExpressResponse(context, placeId));
            listener.onNativeLoad(responses);
        });
    }
}
