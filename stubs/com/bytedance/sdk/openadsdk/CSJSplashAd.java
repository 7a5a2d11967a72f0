// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an
// eCPM by the setting of their code id (stub.ads.StubAds), load through the listener the code registers, and
// report show, click, reward and close on the main thread when the code shows them.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import stub.ads.StubAds;

/** A splash ad: shown once its view is on screen, and closed three seconds later. */
public class CSJSplashAd {
    private final TextView view;
    private SplashAdListener listener;

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    CSJSplashAd(Context context, String codeId) {
        view = new TextView(context);
        view.setText("开屏广告 " + codeId);
        view.setBackgroundColor(Color.rgb(255, 224, 178));
        view.setTextColor(Color.rgb(33, 33, 33));
        view.setOnClickListener(v -> {
            if (listener != null) listener.onSplashAdClick(this);
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (listener != null) listener.onSplashAdShow(CSJSplashAd.this);
                // Closes three seconds after each attach. There is no skip button, unlike the real
                // splash view.
                StubAds.postDelayed(3000, () -> {
                    if (listener != null) listener.onSplashAdClose(CSJSplashAd.this, 1);
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public int getInteractionType() {
        return 4;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public View getSplashView() {
        return view;
    }
}
