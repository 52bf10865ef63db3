// Stand-in for the GDT (Tencent) ad SDK: it loads no ad and answers every request with "no ad".
package com.qq.e.comm.util;

public class AdError {
    /** 本地替身 SDK 不出广告时的错误码 */
    public static final int NO_AD = 5004;
    public static final String NO_AD_MSG = "no ad (stand-in SDK)";

    private final int mErrorCode;
    private final String mErrorMsg;

    public AdError(int errorCode, String errorMsg) {
        mErrorCode = errorCode;
        mErrorMsg = errorMsg;
    }

    public static AdError noAd() {
        return new AdError(NO_AD, NO_AD_MSG);
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }
}
