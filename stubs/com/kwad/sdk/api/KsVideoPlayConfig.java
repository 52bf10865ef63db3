// Stand-in for the Kuaishou ad SDK: it loads no ad and answers every request with "no ad".
package com.kwad.sdk.api;

public class KsVideoPlayConfig {
    private final boolean mShowLandscape;

    private KsVideoPlayConfig(boolean showLandscape) {
        mShowLandscape = showLandscape;
    }

    public static class Builder {
        private boolean showLandscape;

        public Builder showLandscape(boolean landscape) {
            showLandscape = landscape;
            return this;
        }

        public KsVideoPlayConfig build() {
            return new KsVideoPlayConfig(showLandscape);
        }
    }
}
