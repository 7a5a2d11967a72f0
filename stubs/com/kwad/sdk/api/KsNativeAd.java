// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an eCPM by
// the setting of their position id (stub.ads.StubAds), load through the listener the code registers, report
// show, click, reward and close on the main thread when the code shows them, and log the bidding results they are
// given to StubAds.BIDS.
package com.kwad.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import java.util.Collections;
import java.util.List;
import stub.ads.StubAds;

/** A feed ad with one image: it reports show once its views are registered, and click when they are clicked. */
public class KsNativeAd extends KsAd {
    public interface AdInteractionListener {
        void onAdClicked(View view, KsNativeAd ad);

        void onAdShow(KsNativeAd ad);
    }

    KsNativeAd(long posId) {
        super(posId);
    }

    /** 1 for video, 2 for image. */
    public int getMaterialType() {
        return 2;
    }

    public List<KsImage> getImageList() {
        return Collections.singletonList(new KsImage(690, 388, ""));
    }

    public String getAdSourceLogoUrl(int type) {
        return "";
    }

    public String getAdDescription() {
        return "广告 " + posId;
    }

    public int getVideoWidth() {
        return 1280;
    }

    public int getVideoHeight() {
        return 720;
    }

    public View getVideoView(Context context, KsAdVideoPlayConfig config) {
        View view = new View(context);
        view.setBackgroundColor(Color.rgb(97, 97, 97));
        return view;
    }

    public void registerViewForInteraction(Activity activity, ViewGroup container, List<View> clickViews, AdInteractionListener listener) {
        for (View view : clickViews) view.setOnClickListener(v -> listener.onAdClicked(v, this));
        StubAds.post(() -> listener.onAdShow(this));
    }
}
