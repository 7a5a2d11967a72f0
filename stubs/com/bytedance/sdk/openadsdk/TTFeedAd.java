// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an
// eCPM by the setting of their code id (stub.ads.StubAds), load through the listener the code registers, and
// report show, click, reward and close on the main thread when the code shows them.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import stub.ads.StubAds;

public class TTFeedAd {
    private final TextView view;
    private MediationExpressRenderListener renderListener;

    TTFeedAd(Context context, String codeId) {
        view = new TextView(context);
        view.setText("广告 " + codeId);
        view.setBackgroundColor(Color.rgb(255, 243, 224));
        view.setTextColor(Color.rgb(33, 33, 33));
        view.setOnClickListener(v -> {
            if (renderListener != null) renderListener.onAdClick();
        });
    }

    public int getInteractionType() {
        return 4;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public void setExpressRenderListener(MediationExpressRenderListener listener) {
        renderListener = listener;
    }

    /** Renders the ad and, once rendered, reports it shown. */
    public void render() {
        // Render never fails here and reports a 0 by 0 size. The real ad can report a render
        // failure.
        StubAds.post(() -> {
            if (renderListener == null) return;
            renderListener.onRenderSuccess(view, 0f, 0f, true);
            renderListener.onAdShow();
        });
    }

    public View getAdView() {
        return view;
    }
}
