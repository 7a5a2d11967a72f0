// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an
// eCPM by the setting of their code id (stub.ads.StubAds), load through the listener the code registers, and
// report show, click, reward and close on the main thread when the code shows them.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import stub.ads.StubAds;

public class TTNativeExpressAd {
    private final TextView view;
    private ExpressAdInteractionListener listener;

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    TTNativeExpressAd(Context context, String codeId) {
        view = new TextView(context);
        view.setText("广告 " + codeId);
        view.setBackgroundColor(Color.rgb(255, 243, 224));
        view.setTextColor(Color.rgb(33, 33, 33));
        view.setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked(v, 4);
        });
    }

    public int getInteractionType() {
        return 4;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /** Renders the ad and, once rendered, reports it shown. */
    public void render() {
        // Render never fails in this stub. The real ad can report onRenderFail.
        StubAds.post(() -> {
            if (listener == null) return;
            listener.onRenderSuccess(view, 0f, 0f);
            listener.onAdShow(view, 4);
        });
    }

    public View getExpressAdView() {
        return view;
    }
}
