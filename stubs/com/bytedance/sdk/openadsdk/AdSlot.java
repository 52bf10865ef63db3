// Stand-in for the Pangle (ByteDance) ad SDK: it loads no ad and answers every request with "no ad".
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    private final String mCodeId;
    private final int mAdCount;

    /**
     * Only the code id and ad count reach the slot; the deep-link, orientation and size settings
     * stay in the builder, unlike the real AdSlot, which sends them with the ad request.
     */
    private AdSlot(Builder b) {
        mCodeId = b.codeId;
        mAdCount = b.adCount;
    }

    public static class Builder {
        private String codeId;
        private boolean supportDeepLink;
        private int adCount = 1;
        private int orientation;
        private float expressWidth;
        private float expressHeight;
        private int imageWidth;
        private int imageHeight;

        public Builder setCodeId(String id) {
            codeId = id;
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            supportDeepLink = support;
            return this;
        }

        public Builder setAdCount(int count) {
            adCount = count;
            return this;
        }

        public Builder setOrientation(int o) {
            orientation = o;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            expressWidth = width;
            expressHeight = height;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            imageWidth = width;
            imageHeight = height;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
