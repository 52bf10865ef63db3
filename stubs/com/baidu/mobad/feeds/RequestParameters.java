// Stand-in for the Baidu ad SDK: it loads no ad and answers every request with "no ad".
package com.baidu.mobad.feeds;

public class RequestParameters {
    private final int mDownloadAppConfirmPolicy;

    private RequestParameters(int policy) {
        mDownloadAppConfirmPolicy = policy;
    }

    public static class Builder {
        private int downloadAppConfirmPolicy;

        public Builder downloadAppConfirmPolicy(int policy) {
            downloadAppConfirmPolicy = policy;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(downloadAppConfirmPolicy);
        }
    }
}
