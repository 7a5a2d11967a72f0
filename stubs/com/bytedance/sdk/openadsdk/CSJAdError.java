// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an
// eCPM by the setting of their code id (stub.ads.StubAds), load through the listener the code registers, and
// report show, click, reward and close on the main thread when the code shows them.
package com.bytedance.sdk.openadsdk;

public class CSJAdError {
    private final int code;
    private final String msg;

    public CSJAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
