// Stand-in for the GDT (Tencent) ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an
// eCPM by the setting of their position id (stub.ads.StubAds), load through the listener the code registers, and
// report show, click, reward and close on the main thread when the code shows them.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextView;
import stub.ads.StubAds;

public class NativeExpressADView extends FrameLayout {
    private final NativeExpressAD.NativeExpressADListener listener;

    NativeExpressADView(Context context, String posId, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.listener = listener;
        TextView text = new TextView(context);
        text.setText("广告 " + posId);
        text.setTextColor(Color.rgb(33, 33, 33));
        setBackgroundColor(Color.rgb(227, 242, 253));
        addView(text);
        setOnClickListener(v -> listener.onADClicked(this));
    }

    /** Renders the ad and, once rendered, reports it shown. */
    public void render() {
        StubAds.post(() -> {
            listener.onRenderSuccess(this);
            listener.onADExposure(this);
        });
    }
}
