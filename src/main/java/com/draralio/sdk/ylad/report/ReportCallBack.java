/*
 * Single no-argument callback, so it carries no success or failure detail.
 */
package com.draralio.sdk.ylad.report;

/**
 * 一组上报地址全部完成(或超时)时回调
 */
public interface ReportCallBack {
    void onComplete();
}
