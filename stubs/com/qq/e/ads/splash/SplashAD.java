// Stand-in for the GDT (Tencent) ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an
// eCPM by the setting of their position id (stub.ads.StubAds), load through the listener the code registers, and
// report show, click, reward and close on the main thread when the code shows them.
package com.qq.e.ads.splash;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;
import com.qq.e.comm.util.AdError;
import stub.ads.StubAds;

/** A splash ad: fetched first, then shown into a container, ticking for three seconds before it is dismissed. */
public class SplashAD {
    private final Context context;
    private final String posId;
    private final SplashADListener listener;

    /**
     * fetchDelay is ignored in this stub, while the real SDK uses it as the fetch timeout.
     */
    public SplashAD(Context context, String posId, SplashADListener listener, int fetchDelay) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAdOnly() {
        boolean fills = StubAds.fills(posId);
        StubAds.post(() -> {
            if (fills) {
                listener.onADLoaded(SystemClock.elapsedRealtime() + 30 * 60 * 1000L);
            } else {
                listener.onNoAD(new AdError(5004, "no fill"));
            }
        });
    }

    public void showAd(ViewGroup container) {
        TextView view = new TextView(context);
        view.setText("开屏广告 " + posId);
        view.setBackgroundColor(Color.rgb(187, 222, 251));
        view.setTextColor(Color.rgb(33, 33, 33));
        view.setOnClickListener(v -> listener.onADClicked());
        container.removeAllViews();
        container.addView(view);
        StubAds.post(() -> {
            listener.onADPresent();
            listener.onADExposure();
        });
        for (int second = 3; second >= 1; second--) {
            long left = second * 1000L;
            StubAds.postDelayed(3000 - left, () -> listener.onADTick(left));
        }
        StubAds.postDelayed(3000, listener::onADDismissed);
    }
}
