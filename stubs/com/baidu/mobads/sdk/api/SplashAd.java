// Stand-in for the Baidu ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an eCPM by the
// setting of their ad place id (stub.ads.StubAds), load through the listener the code registers, and report show,
// click, reward and close on the main thread when the code shows them.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;
import stub.ads.StubAds;

/** A splash ad: loaded first, then shown into a container and dismissed three seconds later. */
public class SplashAd {
    private final Context context;
    private final String placeId;
    private final SplashInteractionListener listener;

    public SplashAd(Context context, String placeId, SplashInteractionListener listener) {
        this.context = context;
        this.placeId = placeId;
        this.listener = listener;
    }

    public void load() {
        boolean fills = StubAds.fills(placeId);
        StubAds.post(() -> {
            if (fills) {
                listener.onADLoaded();
                listener.onAdCacheSuccess();
            } else {
                listener.onAdFailed("no fill");
            }
        });
    }

    public String getECPMLevel() {
        return String.valueOf(StubAds.ecpm(placeId));
    }

    public void show(ViewGroup container) {
        TextView view = new TextView(context);
        view.setText("开屏广告 " + placeId);
        view.setBackgroundColor(Color.rgb(200, 230, 201));
        view.setTextColor(Color.rgb(33, 33, 33));
        view.setOnClickListener(v -> listener.onAdClick());
        container.removeAllViews();
        container.addView(view);
        StubAds.post(() -> {
            listener.onAdPresent();
            listener.onAdExposed();
        });
        StubAds.postDelayed(3000, listener::onAdDismissed);
    }
}
