// Stand-in for the Baidu ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an eCPM by the
// setting of their ad place id (stub.ads.StubAds), load through the listener the code registers, and report show,
// click, reward and close on the main thread when the code shows them.
package com.baidu.mobads.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import stub.ads.StubAds;

public class ExpressResponse {
    private final TextView view;
    private final String placeId;
    private ExpressInteractionListener listener;

    public interface ExpressInteractionListener {
        void onAdClick();

        void onAdExposed();

        void onAdRenderFail(View view, String message, int code);

        void onAdRenderSuccess(View view, float width, float height);

        void onAdUnionClick();
    }

    ExpressResponse(Context context, String placeId) {
        this.placeId = placeId;
        view = new TextView(context);
        view.setText("广告 " + placeId);
        view.setBackgroundColor(Color.rgb(232, 245, 233));
        view.setTextColor(Color.rgb(33, 33, 33));
        view.setOnClickListener(v -> {
            if (listener != null) listener.onAdClick();
        });
    }

    public String getECPMLevel() {
        return String.valueOf(StubAds.ecpm(placeId));
    }

    public void setInteractionListener(ExpressInteractionListener listener) {
        this.listener = listener;
    }

    public void bindInteractionActivity(Activity activity) {
    }

    /** Renders the ad and, once rendered, reports it shown. */
    public void render() {
        StubAds.post(() -> {
            if (listener == null) return;
            listener.onAdRenderSuccess(view, 0f, 0f);
            listener.onAdExposed();
        });
    }

    public View getExpressAdView() {
        return view;
    }
}
