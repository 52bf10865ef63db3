// Stand-in for the QQ wallet SDK's factory. There is no QQ here: no pay API is supported and no
// request is sent, and every callback intent is answered with a PayResponse saying "not paid"
// (retCode -1), unless a test's own call to setResultForTest gives another code.
package com.tencent.mobileqq.openpay.api;

import android.content.Context;
import android.content.Intent;

import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

public class OpenApiFactory {
    private static volatile int sTestRetCode = -1;
    private static volatile String sTestRetMsg = "not paid";

    /** For tests only: the code and message the next callbacks carry (-1 restores "not paid"). */
    public static void setResultForTest(int retCode, String retMsg) {
        sTestRetCode = retCode;
        sTestRetMsg = retMsg;
    }

    public static IOpenApi getInstance(Context context, String appId) {
        return new IOpenApi() {
            @Override
            public boolean handleIntent(Intent intent, IOpenApiListener listener) {
                if (intent == null || listener == null) {
                    return false;
                }
                PayResponse response = new PayResponse();
                response.retCode = sTestRetCode;
                response.retMsg = sTestRetMsg;
                listener.onOpenResponse(response);
                return true;
            }

            @Override
            public boolean isMobileQQSupportApi(String api) {
                return false;
            }

            @Override
            public boolean execApi(PayApi api) {
                return false;
            }
        };
    }
}
