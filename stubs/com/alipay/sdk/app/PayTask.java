// Stand-in for the Alipay SDK's PayTask: no Alipay here, so every payment ends as "user cancelled"
// (resultStatus 6001) unless a test's own call sets another answer through setResultForTest.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public static final String RESULT_CANCELLED = "resultStatus={6001};memo={};result={}";

    private static volatile String sTestResult;

    public PayTask(Activity activity) {
    }

    /** For tests only: the result string the next payments answer (null restores "cancelled"). */
    public static void setResultForTest(String result) {
        sTestResult = result;
    }

    public static String currentResult() {
        String result = sTestResult;
        return result == null ? RESULT_CANCELLED : result;
    }

    public String pay(String orderInfo, boolean showLoading) {
        return currentResult();
    }
}
