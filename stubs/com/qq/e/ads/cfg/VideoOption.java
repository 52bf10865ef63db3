// Stand-in for the GDT (Tencent) ad SDK: it loads no ad and answers every request with "no ad".
package com.qq.e.ads.cfg;

/**
 * Options are only stored and steer nothing here, whereas the GDT SDK applies them to how its ad
 * videos play.
 */
public class VideoOption {
    private final int mAutoPlayPolicy;
    private final boolean mAutoPlayMuted;
    private final boolean mEnableUserControl;
    private final boolean mDetailPageMuted;
    private final boolean mNeedCoverImage;
    private final boolean mEnableDetailPage;

    private VideoOption(Builder b) {
        mAutoPlayPolicy = b.autoPlayPolicy;
        mAutoPlayMuted = b.autoPlayMuted;
        mEnableUserControl = b.enableUserControl;
        mDetailPageMuted = b.detailPageMuted;
        mNeedCoverImage = b.needCoverImage;
        mEnableDetailPage = b.enableDetailPage;
    }

    public static class Builder {
        private int autoPlayPolicy;
        private boolean autoPlayMuted = true;
        private boolean enableUserControl;
        private boolean detailPageMuted;
        private boolean needCoverImage = true;
        private boolean enableDetailPage = true;

        public Builder setAutoPlayPolicy(int policy) {
            autoPlayPolicy = policy;
            return this;
        }

        public Builder setAutoPlayMuted(boolean muted) {
            autoPlayMuted = muted;
            return this;
        }

        public Builder setEnableUserControl(boolean enable) {
            enableUserControl = enable;
            return this;
        }

        public Builder setDetailPageMuted(boolean muted) {
            detailPageMuted = muted;
            return this;
        }

        public Builder setNeedCoverImage(boolean need) {
            needCoverImage = need;
            return this;
        }

        public Builder setEnableDetailPage(boolean enable) {
            enableDetailPage = enable;
            return this;
        }

        public VideoOption build() {
            return new VideoOption(this);
        }
    }
}
