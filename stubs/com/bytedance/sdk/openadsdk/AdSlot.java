// Stand-in for the Pangle (CSJ) ad SDK, an ad service that is not rebuilt here. Ads fill or fail and carry an
// eCPM by the setting of their code id (stub.ads.StubAds), load through the listener the code registers, and
// report show, click, reward and close on the main thread when the code shows them.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

public class AdSlot {
    private final String codeId;
    private final String userId;
    private final String mediaExtra;

    private AdSlot(Builder builder) {
        codeId = builder.codeId;
        userId = builder.userId;
        mediaExtra = builder.mediaExtra;
    }

    public String getCodeId() {
        return codeId;
    }

    public String getUserID() {
        return userId;
    }

    public String getMediaExtra() {
        return mediaExtra;
    }

    public static class Builder {
        private String codeId;
        private String userId;
        private String mediaExtra;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        /**
         * These setters drop their values in this stub. The real AdSlot keeps them for the
         * request.
         */
        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setAdCount(int count) {
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public Builder setUserID(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setMediaExtra(String mediaExtra) {
            this.mediaExtra = mediaExtra;
            return this;
        }

        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setMediationAdSlot(MediationAdSlot slot) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
