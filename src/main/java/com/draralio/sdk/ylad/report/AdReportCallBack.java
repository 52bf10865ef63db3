/*
 * Counts request outcomes for reportUrls: success and plain error both call onComplete, which
 * callers override, and getAddIndex bumps a per-instance count.
 */
package com.draralio.sdk.ylad.report;

import com.draralio.sdk.common.net.YLICallBack;

public abstract class AdReportCallBack implements YLICallBack<String> {

    private int index = 0;

    public AdReportCallBack() {
    }
    public AdReportCallBack(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public int getAddIndex() {
        return ++index;
    }

    @Override
    public void onSuccess(String url) {
        onComplete();
    }

    /**
     * This error path does not call onComplete, so it never advances the count.
     */
    @Override
    public void onErrorWithInfo(int httpCode, String url, String ylCode, String logID, String msg) {

    }

    @Override
    public void onError(int httpCode, String ylCode, String msg) {
        onComplete();
    }

    public void onComplete() {

    }
}
