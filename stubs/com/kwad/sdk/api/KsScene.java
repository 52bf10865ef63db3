// Stand-in for the Kuaishou ad SDK: it loads no ad and answers every request with "no ad".
package com.kwad.sdk.api;

public class KsScene {
    private final long mPosId;
    private final int mAdNum;

    private KsScene(Builder b) {
        mPosId = b.posId;
        mAdNum = b.adNum;
    }

    public long getPosId() {
        return mPosId;
    }

    public static class Builder {
        private final long posId;
        private int adNum = 1;

        public Builder(long posId) {
            this.posId = posId;
        }

        public Builder adNum(int num) {
            adNum = num;
            return this;
        }

        public KsScene build() {
            return new KsScene(this);
        }
    }
}
