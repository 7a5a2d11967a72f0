// Stand-in for the Kuaishou ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an eCPM by
// the setting of their position id (stub.ads.StubAds), load through the listener the code registers, report
// show, click, reward and close on the main thread when the code shows them, and log the bidding results they are
// given to StubAds.BIDS.
package com.kwad.sdk.api;

public class KsImage {
    private final int width;
    private final int height;
    private final String imageUrl;

    KsImage(int width, int height, String imageUrl) {
        this.width = width;
        this.height = height;
        this.imageUrl = imageUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
